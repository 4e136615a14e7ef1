package gartalor;

/**
 * Platform-side hooks that the gartalor library calls back into.
 */
public interface VPNServiceSupportsSet {
	long prepare();

	long setup(String b64par);

	/**
	 * The file descriptor is passed as a long, not an int.
	 */
	long protect(long fd);

	long onEmitStatus(long t, String message);

	long shutdown();
}
