package es.gob.torlelor.dniedroid.net.tool;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Map;

/** Caja de herramientas con diferentes utilidades que pueden ser necesarias en cualquier proyecto.
 * <p>Caja de herramientas con diferentes utilidades que pueden ser necesarias en cualquier proyecto.</p>
 */
public class ToolBox {

    /**
     * Type and provider used by the two shorter getKeyStoreFromResource overloads. The provider is
     * looked up by name, so it must be registered in Security before those overloads are called.
     * Otherwise loading fails with NoSuchProviderException.
     */
    public static final String DEFAULT_TRUSTED_KEYSTORE_TYPE = "BKS";
    public static final String DEFAUTL_TRUSTED_KEYSTORE_PROVIDER = "BC";

    /** Constructor vacío
     *
     */
    private ToolBox () {
    }

    /** Dado un nombre de un host, comprueba si está disponible.
     * <p>Dado un nombre de un host, comprueba si está disponible</p>
     * @param pHost
     * Nombre del host que se quiere verificar.
     * @param pTimeOut
     * Tiempo de espera (en segundos) a la respuesta del host. <code>0</code> espera 10 segundos.
     * @throws java.net.UnknownHostException
     * No se ha encontrado el host o bien se ha incurrido en un <i>Timeout</i>.
     */
    public static void checkHostAvailable(String pHost, int pTimeOut) throws UnknownHostException {
        // A null host is rejected with IllegalArgumentException before any thread is started.
        ToolBox.notNull(pHost);

        // Creamos un hilo para verificar la disponibilidad del host.
        HostResolver hr = new HostResolver(pHost);
        // Resolution runs on its own thread because InetAddress.getByName can block for a long
        // time. Running it here lets the caller bound the wait with join.
        Thread t = new Thread (hr);
        t.start();

        // Preparamos el TimeOut. Si no llega se considera que ha expirado el timeout y se devuelve "UnknownHostException"
        long timeOut = (pTimeOut == 0)?10000:(pTimeOut * 1000);

        // Esperamos la respuesta como mucho (pTimeOut) segundos.
        try {
            // The wait is in milliseconds: pTimeOut 0 gives 10000 ms and pTimeOut 5 gives 5000 ms.
            // The product is computed in int, so values above 2147483 wrap before widening. A
            // negative wait makes Thread.join throw IllegalArgumentException. When join returns on
            // timeout, the resolver thread keeps running, and a result it stores afterwards is not
            // read by this method.
            t.join(timeOut);
        }
        catch (InterruptedException ie) {
            // An interrupt during the wait is reported as UnknownHostException, so callers handle
            // every failure through the one declared exception.
            throw new UnknownHostException ("Host resolution was interrupted." + (ie==null?"":(" " + ie.getMessage())));
        }

        // Si tenemos respuesta, es que el host esta disponible.
        if (hr.getAddress() == null) {
            // A null address covers two outcomes: the lookup failed, or it had not finished when
            // the wait ended. getAddress is synchronized, pairing with the synchronized write in
            // run, so a value stored before the timeout is visible on this thread.
            throw new UnknownHostException("Host is not reachable.");
        }
    }


    /**Devuelve el contenido de un KeyStore identificado por su <i>resourceId</i>, sin contraseña y con un tipo
     * por defecto.
     * <p>Devuelve el contenido de un KeyStore identificado por su <i>resourceId</i>, sin contraseña y con un tipo
     * por defecto.</p>
     * @param pResourceId
     * Identificador del recurso (Suele ir embebido en la clase R.seccion.id).
     * @param pContext
     * Contexto padre del recurso cargado.
     * @return Almacén de certificados inicializado con los certificados que contenga.
     * @throws NoSuchProviderException
     * No se ha encontrado el proveedor del almacén de certificados.
     * @throws KeyStoreException
     * No se soporta la implementación del <i>KeyStore</i>.
     * @throws CertificateException
     * Se ha producido un error al cargar alguno de los certificados del almacén.
     * @throws NoSuchAlgorithmException
     * El algoritmo de verificación de integridad del <i>KeyStore</i> no está soportado.
     * @throws IOException
     * Fallo al leer el almacén de certificados o argumento inválido.
     */
    public static KeyStore getKeyStoreFromResource (int pResourceId, Context pContext) throws NoSuchProviderException,
            KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        // Uses an empty password plus the BKS and BC defaults.
        return getKeyStoreFromResource(pResourceId, "", DEFAULT_TRUSTED_KEYSTORE_TYPE, DEFAUTL_TRUSTED_KEYSTORE_PROVIDER, pContext);
    }

    /**Dado un {@link Map}, devuelve una cadena de texto URLEncoded con sus datos.
     * <p>Dado un {@link Map}, devuelve una cadena de texto URLEncoded con sus datos.</p>
     * @param pData
     * Datos a codificar.
     * @param pCharset
     * Nombre del conjunto de caracteres a emplear. Puede ser {@link StandardCharsets}
     * (US_ASCII, ISO_8859_1, UTF_8).
     * @return Cadena de texto URLEncoded con los datos que se han dado como parámetro.
     * @throws IOException
     * El <i>encoding</i> indicado no está soportado.
     */
    public static String getURLEncodedStringData (Map<String, String> pData, Charset pCharset)
            throws IOException {
        // Comprobamos que se hayan pasado los parámetros.
        notNull(pData, pCharset);

        // The flag puts "&" only between pairs. Example: entries a="x y" and b="" give "a=x+y&b=".
        // Pairs follow the map's iteration order, and an empty map gives "".
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,String> e: pData.entrySet()) {
            if (first) {
                first = false;
            }
            else {
                sb.append("&");
            }
            // Keys and values are encoded with the given charset's name. URLEncoder turns spaces
            // into "+".
            sb.append(URLEncoder.encode(e.getKey(), pCharset.name()));
            // The "=" is always written, so an empty value still produces "key=". A null value
            // throws NullPointerException at the isEmpty check below.
            sb.append("=");

            // No es necesario codificar un dato vacío.
            if (!e.getValue().isEmpty()) {
                sb.append(URLEncoder.encode(e.getValue(), pCharset.name()));
            }
        }

        return sb.toString();
    }

    /** Comprueba que los argumentos no sean nulos y sino lanza una excepción.
     * <p>Comprueba que los argumentos no sean nulos y sino lanza una excepción.</p>
     * @param pArgs
     * Argumento de método, uno o más, que no deben ser nulos.
     * @throws IllegalArgumentException
     * Uno o más parámetros nos válidos.
     */
    public static void notNull (final Object ... pArgs) {
        // Checks stop at the first null. With no arguments nothing is checked and the call returns
        // normally.
        for (Object o: pArgs) {
            if (o == null) {
                throw new IllegalArgumentException("Argument == null");
            }
        }
    }

    /** A partir de un <code>InputStream</code> genera un array de bytes.
     * <p>A partir de un <code>InputStream</code> genera un array de bytes.</p>
     * @param pIs
     * Flujo de entrada que se debe convertir.
     * @return <i>Array</i> de bytes con el contenido del flujo. Si el flujo estaba vacío,
     * devuelve un <i>array</i> de bytes vacío.
     * @throws IOException
     * Se ha producido un error al leer de la entrada.
     */
    public static byte [] streamToByteArray (InputStream pIs)
            throws IOException {
        // Comprobamos los argumentos necesarios.
        ToolBox.notNull(pIs);

        // Creamos el flujo de salida en memoria.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        //Creamos un buffer de tamaño 4096 por defecto.
        byte[] buffer = new byte[4096];
        int readed = 0;

        //Leemos el flujo de entrada y lo guardamos en el flujo de salida.
        while (-1 != (readed = pIs.read(buffer))) {
            // Only the first readed bytes of the buffer are valid, because the last read usually
            // fills it only partly.
            baos.write(buffer, 0, readed);
        }

        // Liberamos recursos y devolvemos el array de bytes.
        pIs.close();
        // The caller's stream has been closed above, so it cannot be read again after this call.
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns all the
        // data.
        baos.flush();
        baos.close();
        return baos.toByteArray();
    }

    /** A partir de un <code>InputStream</code> genera su contenido como cadena de texto con <code>StringBuilder</code>.
     * <p>A partir de un <code>InputStream</code> genera su contenido como cadena de texto con <code>StringBuilder</code>.</p>
     * @param pIs
     * Flujo de datos de entrada.
     * @return Cadena de texto con la representación textual de los datos del flujo. Si el <i>stream</i> no generaba
     * datos, se devuelve una cadena vacía (<i>String.EMPTY</i>).
     * @throws IOException
     * El <i>encoding</i> indicado no está soportado o error e lectura de la entrada.
     */
    public static String streamToString (InputStream pIs) throws IOException {
        // Usamos el encoding por defecto "UTF-8"
        return streamToString (pIs, StandardCharsets.UTF_8);
    }


    /** Escribe la representación en texto de un objeto <code>Map</code> en el flujo de salida indicado
     * empleando <i>URL Encoding</i>.
     * <p>Escribe la representación en texto de un objeto <code>Map</code> en el flujo de salida indicado
     * empleando <i>URL Encoding</i>.</p>
     * @param pOs
     * Flujo de salida donde se escriben los datos.
     * @param pData
     * Datos a escribir codificados en <i>UTF-8</i>. El tipo de <i>charset </i> es <i>StandardCharsets.UTF_8</i>
     * @throws IOException
     * Problema al liberar el buffer con la cadena de codificaci&oacute;n del array de bytes.
     */
    public static void writePostDataToStream (OutputStream pOs, Map<String, String> pData)
            throws IOException {
        // UTF-8 es el conjunto de caracteres por defecto si no se especifica uno.
        writePostDataToStream(pOs, pData, StandardCharsets.UTF_8);
    }

    /**Devuelve el contenido de un KeyStore identificado por su <i>resourceId</i> y con tipo y proveedor por defecto.
     * <p>Devuelve el contenido de un KeyStore identificado por su <i>resourceId</i> y con tipo y proveedor por
     * defecto.</p>
     * @param pResourceId
     * Identificador del recurso (Suele ir embebido en la clase R.seccion.id).
     * @param pCertsPassword
     * Contraseña asociada al almacén de certificados.
     * @param pContext
     * Contexto padre del recurso cargado.
     * @return Almacén de certificados inicializado con los certificados que contenga.
     * @throws NoSuchProviderException
     * No se ha encontrado el proveedor del almacén de certificados.
     * @throws KeyStoreException
     * No se soporta la implementación del <i>KeyStore</i>.
     * @throws CertificateException
     * Se ha producido un error al cargar alguno de los certificados del almacén.
     * @throws NoSuchAlgorithmException
     * El algoritmo de verificación de integridad del <i>KeyStore</i> no está soportado.
     * @throws IOException
     * Fallo al leer el almacén de certificados o argumento inválido.
     */
    public static KeyStore getKeyStoreFromResource (int pResourceId, String pCertsPassword, Context pContext)
            throws NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
            IOException {
        return getKeyStoreFromResource(pResourceId, pCertsPassword, DEFAULT_TRUSTED_KEYSTORE_TYPE,
                DEFAUTL_TRUSTED_KEYSTORE_PROVIDER, pContext);
    }

    /**A partir de un flujo de entrada lo devuelve como cadena de texto.
     * <p>A partir de un flujo de entrada lo devuelve como cadena de texto.</p>
     * @param pIs
     * Flujo de datos de entrada.
     * @param pCharset
     * Codificación a emplear. Puede ser {@link StandardCharsets}
     * (US_ASCII, ISO_8859_1, UTF_8).
     * @return Cadena de texto con el contenido del flujo. Si el flujo no contiene nada,
     * entonces devuelve una cadena vacía <i>(String.EMPTY).</i>
     * @throws IOException
     * El <i>encoding</i> indicado no está soportado.
     */
    public static String streamToString (InputStream pIs, Charset pCharset)
            throws IOException {
        // Comprobamos los argumentos necesarios.
        ToolBox.notNull(pIs, pCharset);

        // Creamos el Buffer de entrada de caracteres.
        BufferedReader br = new BufferedReader(new InputStreamReader(pIs, pCharset));

        // Instanciamos el builder para optimizar el añadido en memoria de cada línea que leamos.
        StringBuilder sb = new StringBuilder();
        String line;

        // Leemos el resultado
        while ((line = br.readLine()) != null) {
            // readLine drops line terminators and nothing is added between lines, so "a\nb"
            // becomes "ab". Use streamToByteArray when line breaks matter.
            sb.append(line);
        }
        // Closing the reader also closes the wrapped stream, so pIs is closed either way once this
        // returns.
        br.close();
        pIs.close();
        return sb.toString();
    }

    /**Escribe la representación en texto de un objeto <code>Map</code> en el flujo de salida indicado empleando
     * <i>URL Encoding</i> y el conjunto de caracteres indicado.
     * <p>Escribe la representación en texto de un objeto <code>Map</code> en el flujo de salida indicado empleando
     * <i>URL Encoding</i> y el conjunto de caracteres indicado.</p>
     * @param pOs
     * Flujo de salida donde se escriben los datos.
     * @param pData
     * Datos a escribir.
     * @param pCharset
     * Nombre del conjunto de caracteres a emplear. Puede ser {@link StandardCharsets}
     * (US_ASCII, ISO_8859_1, UTF_8).
     * @throws UnsupportedEncodingException
     * El encoding indicado no está soportado.
     * @throws IOException
     * Problema al liberar el buffer con la cadena de codificación del array de bytes.
     */
    public static void writePostDataToStream (OutputStream pOs, Map<String, String> pData, Charset pCharset)
            throws UnsupportedEncodingException, IOException {
        // Comprobamos que se hayan pasado los parámetros.
        ToolBox.notNull(pOs, pData, pCharset);

        // Obtenemos los datos en formato cadena.
        writePostDataToStream(pOs, getURLEncodedStringData(pData, pCharset), pCharset);
    }

    /**Devuelve el contenido de un KeyStore identificado por su <i>resourceId</i>, con la contraseña, el tipo
     * y el proveedor indicados.
     * <p>Devuelve el contenido de un KeyStore identificado por su <i>resourceId</i>, con la contraseña, el tipo
     * y el proveedor indicados.</p>
     * @param pResourceId
     * Identificador del recurso (Suele ir embebido en la clase R.seccion.id).
     * @param pCertsPassword
     * Contraseña asociada al almacén de certificados.
     * @param pType
     * Tipo de almacén de certificados. Por ejemplo, <i>BKS</i>.
     * @param pProvider
     * Librería que implementa las funcionalidades de un almacén de certificados. Por ejemplo,
     * <i>BC</i> de <i>BouncyCastle</i>. Si es <code>null</code> se usa el proveedor por defecto.
     * @param pContext
     * Contexto padre del recurso cargado.
     * @return Almacén de certificados inicializado con los certificados que contenga.
     * @throws NoSuchProviderException
     * No se ha encontrado el proveedor del almacén de certificados.
     * @throws KeyStoreException
     * No se soporta la implementación del <i>KeyStore</i>.
     * @throws CertificateException
     * Se ha producido un error al cargar alguno de los certificados del almacén.
     * @throws NoSuchAlgorithmException
     * El algoritmo de verificación de integridad del <code>KeyStore</code> no está soportado.
     * @throws IOException
     * Fallo al leer el almacén de certificados o argumento inválido.
     */
    public static KeyStore getKeyStoreFromResource (int pResourceId, String pCertsPassword, String pType,
                                                    String pProvider, Context pContext) throws NoSuchProviderException, KeyStoreException,
            CertificateException, NoSuchAlgorithmException, IOException {

        // Only the context is checked here. A null pCertsPassword fails at toCharArray with
        // NullPointerException, and "" opens the store with an empty password.
        ToolBox.notNull(pContext);

        try {
            KeyStore ks = null;
            if (pProvider == null) {
                // Without a provider name, KeyStore picks the highest-priority registered provider
                // that supports pType.
                ks = KeyStore.getInstance(pType);
            }
            else {
                // Fails with NoSuchProviderException when no provider with this name is
                // registered.
                ks = KeyStore.getInstance(pType, pProvider);
            }

            //Instanciamos el almacén de certificados a partir del recurso indicado.
            InputStream raw = pContext.getResources().openRawResource(pResourceId);

            // Leemos el almacén con la contraseña proporcionada y lo llenamos.
            ks.load (raw, pCertsPassword.toCharArray());

            // Cerramos el flujo de entrada del certificado.
            raw.close();
            return ks;
        }
        catch (NoSuchProviderException e) {
            // Only NoSuchProviderException is wrapped, so that a hint can be prepended. Every
            // other exception reaches the caller unchanged. The hint names BC whatever pProvider
            // was.
            throw (new NoSuchProviderException("BC JCE provider must be added. " + e.getMessage()));
        }
    }

    /**Escribe una cadena de texto codificada en el flujo de salida indicado con el conjunto de
     * caracteres UTF-8.
     * <p>Escribe una cadena de texto codificada en el flujo de salida indicado con el conjunto de
     * caracteres UTF-8.</p>
     * @param pOs
     * Flujo de salida donde se escriben los datos.
     * @param pData
     * Datos a escribir.
     * @throws IOException
     * Problema al liberar el buffer con la cadena de codificación del array de bytes.
     */
    public static void writePostDataToStream(OutputStream pOs, String pData) throws IOException {
        // Conjunto de caracteres por defecto: UTF-8.
        writePostDataToStream(pOs, pData, StandardCharsets.UTF_8);
    }

    /**Escribe una cadena de texto codificada en el flujo de salida indicado.
     * <p>Escribe una cadena de texto codificada en el flujo de salida indicado.</p>
     * @param pOs
     * Flujo de salida donde se escriben los datos.
     * @param pData
     * Datos a escribir.
     * @param pCharset
     * Nombre del conjunto de caracteres a emplear. Puede ser {@link StandardCharsets}
     * (US_ASCII, ISO_8859_1, UTF_8).
     * @throws UnsupportedEncodingException
     * El encoding indicado no está soportado.
     * @throws IOException
     * Problema al liberar el buffer con la cadena de codificación del array de bytes.
     */
    public static void writePostDataToStream(OutputStream pOs, String pData, Charset pCharset) throws UnsupportedEncodingException, IOException {
        // Comprobamos que se hayan pasado los parámetros.
        ToolBox.notNull(pOs, pData, pCharset);

        // El codificador es importante y habitualmente es UTF8
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(pOs, pCharset));
        // The string is written as given, with no URL encoding. The Map overloads encode the data
        // before calling this one.
        bw.write(pData);

        // Liberamos el buffer con la cadena de codificación del array de bytes.
        bw.flush();
        // Closing the writer also closes pOs, so nothing more can be written to pOs once this
        // method returns.
        bw.close();

        // Liberamos el flujo con el array de bytes.
        pOs.flush();
        pOs.close();
    }

    /** Clase que solicita una resolución de un host y lo almacena como atributo una vez se obtiene.
     * <p>Clase que solicita una resolución de un host y lo almacena como atributo una vez se obtiene.</p>
     */
    private static class HostResolver implements Runnable {

        /** Nombre del Host. */
        private String host = null;

        /** Dirección IP del host. */
        private InetAddress address = null;

        /** Constructor de clase.<br/>
         * Constructor de clase.
         * @param pHost  Nombre del Host.
         */
        public HostResolver (String pHost) {
            this.host = pHost;
        }

        /** Devuelve la dirección del Host si se resolvio correctamente.<br/>
         * Devuelve la dirección del Host si se resolvio correctamente.
         * @return	Dirección del Host o <code>null</code> si no se pudo resolver.
         */
        public synchronized InetAddress getAddress() {
            // Synchronized so that the caller's thread sees the value written by run under the
            // same lock.
            return this.address;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            try {
                // Blocks until the lookup ends, which is why it runs on a separate thread.
                InetAddress add = InetAddress.getByName(this.host);
                synchronized (this) {
                    this.address = add;
                }
            }
            catch (UnknownHostException uhe) {
                // address starts null and is set only on success, so after a failed lookup
                // getAddress returns null.
                this.address = null;
            }
        }
    }
}
