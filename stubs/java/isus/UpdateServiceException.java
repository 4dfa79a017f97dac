// Stand-in for the update-agent SDK, which no package registry serves: only what this program
// calls, written from its callers.
package isus;

/** A failure of the update service, told by its message. */
public class UpdateServiceException extends RuntimeException {
	/** The server could not be reached or did not answer 200. */
	public static final String NOT_CONNECTED = "Not Connected or Update Service is not available";
	/** The product has no registration. */
	public static final String PRODUCT_NOT_REGISTERED = "Software Manager does not recognize this product.  Please contact your software vendor for updates to this product. Error 13001: Product Not Registered with FLEXnet Connect.";
	/** The product's registration has no version. */
	public static final String VERSION_NOT_REGISTERED = "Software Manager does not recognize this product.  Please contact your software vendor for updates to this product. Error 13003: Version Not Registered with FLEXnet Connect.";

	public UpdateServiceException(String message) {
		super(message);
	}
}
