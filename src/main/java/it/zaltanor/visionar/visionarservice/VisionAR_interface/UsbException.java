package it.zaltanor.visionar.visionarservice.VisionAR_interface;

/**
 * this class use to handle exceptions of USBManager
 *
 */
public class UsbException extends Exception {
	/**
	 * This fixed value keeps serialized instances compatible. Change it only if the serialized
	 * form changes.
	 */
	private static final long serialVersionUID = 1435934647925346539L;

	/**
	 * Constructs a new exception with the specified detail message.  The
	 * cause is not initialized, and may subsequently be initialized by
	 * a call to {@link #initCause(Throwable)}.
	 *
	 * @param err risoluzione errore che ha lanciato l'eccezione
	 */
	public UsbException(String err) {
		super(err);
	}
}
