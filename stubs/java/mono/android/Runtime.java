// Stand-in for the Mono runtime's Java side (Xamarin.Android), a host that no registry here
// serves. In the app, register binds a peer's native n_... methods to the managed type's
// handlers; without Mono nothing is bound, and a native call throws UnsatisfiedLinkError.
package mono.android;

public class Runtime {
	public static void register(String managedType, Class<?> javaClass, String methods) {
	}
}
