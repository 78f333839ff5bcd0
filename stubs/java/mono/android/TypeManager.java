// Stand-in for the Mono runtime's Java side (Xamarin.Android), a host that no registry here
// serves. In the app, Activate creates the managed object behind a Java peer; without Mono there
// is no managed side, so nothing is created.
package mono.android;

public class TypeManager {
	public static void Activate(String typeName, String signature, Object instance, Object[] parameterList) {
	}
}
