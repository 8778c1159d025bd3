// Stand-in: the AIDL interface of the separate licence server app, which RS:Core binds to in
// Application.LicManagerBinder. The licence server itself is not part of this project.
package rs.licensing;

interface LicService {
	// The licence of the package, or null when the package is not licensed
	String check(String packageName);
}
