// Stand-in for the Mono runtime's Java side (Xamarin.Android), a host that no registry here
// serves: a Java peer holds references for the managed garbage collector through these calls.
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference(Object obj);

	void monodroidClearReferences();
}
