package es.gob.ralmetro.ui.passwordcallback;

/**
 * Di&aacute;logos que la tarjeta necesita durante la firma. Se llaman desde un hilo de fondo y
 * bloquean hasta que el usuario responde.
 */
public interface DialogUIHandler {

	/**
	 * Pide confirmaci&oacute;n de la firma.
	 * @param message Texto de la pregunta.
	 * @return 0 si el usuario acepta; otro valor si cancela.
	 */
	int showConfirmDialog(String message);

	/**
	 * Pide el PIN.
	 * @param tries Reintentos que quedan, o negativo si no se conocen (primer intento).
	 * @return PIN, o null / vac&iacute;o si el usuario cancela.
	 */
	char[] showPasswordDialog(int tries);
}
