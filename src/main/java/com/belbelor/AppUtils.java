/*
 * Collects unrelated static helpers that share no state: three overloads that copy a file through
 * a 1 KB buffer, a yyMMdd formatter tuned for birth dates, a connectivity check, and a nested
 * holder of Spanish form text. Two of the copy overloads delete the source afterwards, and one
 * first picks an unused target name by adding a numeric suffix. Each call depends only on its
 * arguments and on the Android Context passed in. The copies write through FileOutputStream, so an
 * existing target is truncated and overwritten, except in the overload that searches for a free
 * name first.
 */
package com.belbelor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Every member is static, so callers use the class name and never create an instance.
 */
public class AppUtils {
    /**
     * Copies source to dest and then deletes source. It does nothing when source does not exist.
     * Any I/O exception from the copy propagates before the delete line is reached, so a failed
     * copy leaves the source in place.
     */
    public static void MoveFileSource2Dest(String source, String dest) throws Exception {
        File sd = new File(source);
        if (sd.exists()) {
            File dd = new File(dest);
            // Both streams close when this block ends, so every written byte has gone out before
            // the delete below runs.
            try (InputStream in = new FileInputStream(sd);
                 OutputStream out = new FileOutputStream(dd)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, and 0 only for a zero-length buffer, so "> 0"
                // stops at EOF. Each pass writes exactly the len bytes read, so a 2500-byte file
                // goes out as 1024 + 1024 + 452 with no padding.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            // borramos el fichero origen
            sd.delete();
        }
    }

    /**
     * Runs the same copy loop on File objects, but nothing here deletes sd, so this overload
     * copies and does not move. It does nothing when sd is missing and overwrites an existing dd.
     */
    public static void MoveFileSource2Dest(File sd, File dd) throws Exception {
        if (sd.exists()) {
            try (InputStream in = new FileInputStream(sd);
                 OutputStream out = new FileOutputStream(dd)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Copies source to dest with the given extension replacing or added to its name, avoiding
     * existing files. It then deletes source and returns the written File. It returns null when
     * the source does not exist. If the delete fails, the copy stays on disk and an Exception
     * carrying the localized filesystem-error text is thrown.
     */
    public static File MoveFileSource2Dest(Context context, String source, String dest, String extension) throws Exception {
        File outfile = null;
        File sd = new File(source);
        if (sd.exists()) {
            File dd;
            String destName;
            // A dot counts as an extension only if it comes after the last separator. With
            // extension pdf, /data/doc.txt gives /data/doc.pdf and dest becomes /data/doc. In
            // /data/v1.2/doc the last dot sits before the last slash, so the result is
            // /data/v1.2/doc.pdf.
            if (dest.lastIndexOf(".") > dest.lastIndexOf(File.separator)) {
                //ya tiene extension
                String file = dest.substring(0, dest.lastIndexOf("."));
                destName = file + "." + extension;
                // los sufijos numericos van antes de la extension
                dest = file;
            } else {
                destName = dest + "." + extension;
            }
            dd = new File(destName);
            //comprobamos si ya existe el fichero de SALIDA, por si acaso.
            //si ya existe le añadimos un sufijo numérico
            if (dd.exists()) {
                boolean bfilefound;
                // i starts at 0 and is increased before use, so the first suffix tried is (1). The
                // loop ends at the first numbered name that does not exist.
                int i = 0;
                // vamos probando sufijos...
                do {
                    bfilefound = false;
                    i++;
                    String sCIndex;
                    // Cutting at the first "(" drops the suffix added on the previous pass, so
                    // suffixes never pile up. Trace with /data/doc.pdf and /data/doc(1).pdf both
                    // present: pass 1 tries /data/doc(1).pdf and finds it taken. Pass 2 cuts back
                    // to /data/doc and tries /data/doc(2).pdf, which is used if free.
                    if (dest.contains("(")) {
                        // si tiene parentesi los quitamos y probamos con otro indice
                        dest = dest.substring(0, dest.indexOf("("));
                    }
                    sCIndex = "(" + Integer.toString(i) + ")";
                    dest = dest + sCIndex;
                    dd = new File(dest + "." + extension);
                    if (dd.exists()) {
                        bfilefound = true;
                    }
                } while (bfilefound);
            }
            // dd is now either destName, when that was free from the start, or the first free
            // suffixed name. A new file is created without overwriting anything found by the
            // checks above.
            try (InputStream in = new FileInputStream(sd);
                 OutputStream out = new FileOutputStream(dd)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            // borramos el fichero origen
            if (sd.delete())
                return dd;
            else {
                // context is used only here, to look up the error text shown when the source
                // cannot be removed after a successful copy.
                throw new Exception(context.getString(R.string.result_nok_filesystemerror));
            }
        }

        // outfile keeps its initial null, so this return is reached only when the source file does
        // not exist.
        return outfile;
    }

    // MRZ birth dates are yyMMdd; a birth date lies in the past, so its two-digit year is placed
    // within the 100 years before now.
    public static SimpleDateFormat birthDateFormat() {
        // The window starts at this instant minus 100 years, so every two-digit year falls into
        // the century that ends now. For example, a yy equal to next year's last two digits
        // resolves to 99 years ago, never to a future year.
        Calendar hundredYearsAgo = Calendar.getInstance();
        hundredYearsAgo.add(Calendar.YEAR, -100);
        // Locale.UK fixes the parsing rules whatever the device locale is. A new formatter is
        // built on each call because SimpleDateFormat is not thread-safe and set2DigitYearStart
        // changes its state.
        SimpleDateFormat yyMMdd = new SimpleDateFormat("yyMMdd", Locale.UK);
        yyMMdd.set2DigitYearStart(hundredYearsAgo.getTime());
        return yyMMdd;
    }

    // Checks whether the device currently has a network connection.
    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService can return null for this service, and that case is reported as offline
        // instead of failing.
        if (connMgr == null) {
            return false;
        }
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no default network. isConnected is true only
        // once the link can carry data, so a network that is still connecting counts as offline.
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Holds the Spanish titles, labels and paragraphs of a request form for bans on access to
     * gambling, as public static String fields read by name. None of them is final.
     */
    public static class PDFUtil {
        public static String REGISTRO_APP = "REGISTRO GENERAL DE INTERDICCIONES DE ACCESO AL JUEGO (RGIAJ)";
        public static String REGISTRO_APP2 = "SOLICITUD A PETICIÓN DEL INTERESADO/A";
        public static String DATOSFIRMA = "FIRMADO";
        public static String IMAGENES_REFERENCIA = "Imágenes faciales";
        public static String FECHA_CAPTURA = "Fecha captura";
        public static String UBICACION_TITLE = "CAPTURA DE LOS DATOS";
        public static String UBICACION_GPS = "Localización GPS";
        public static String UBICACION_GPS_MAPA = "Mapa de localización";
        public static String UBICACION_GPS_CITY = "Ciudad de captura";
        public static String UBICACION_GPS_CITY_UNK = "Ciudad desconocida";
        public static String UBICACION_GPS_UNK = "Ubicación desconocida";

        /**
         * Labels for the personal-data block. The trailing space in TTLFECHANACIMIENTO is part of
         * its text.
         */
        public static String DATOSCIUDADANO = "DATOS PERSONALES";
        public static String TTLTIPODOC = "TIPO DE DOCUMENTO";
        public static String TTLDNIDOC_MAYS = "Nº DOCUMENTO";
        public static String TTLNOMBRE = "NOMBRE";
        public static String TTLAPELLIDOS = "APELLIDOS";
        public static String TTLFECHANACIMIENTO = "FECHA DE NACIMIENTO ";
        public static String TTLSEXO = "SEXO";
        public static String TTLTIPODOC1 = "DNI";
        public static String TTLNACIONALIDAD = "NACIONALIDAD";
        public static String TTLDOMICILIO = "DOMICILIO";
        public static String TTLDOMICILIO_PROV = "PROVINCIA";
        public static String TTLDOMICILIO_POB = "LOCALIDAD";
        public static String TTLCONTACT_MOVIL = "TFNO 1";
        public static String TTLCONTACT_FIJO = "TFNO 2";
        public static String TTLCONTACT_EMAIL = "EMAIL";
        public static String TTL_SOLIC_TITLE = "SOLICITUD (al menos una de las opciones debe estar seleccionada)";
        public static String TTL_SOLIC_ALTA = "Inscripción en el RGIAG (ALTA en el Registro, sin acceso a juego on line ni a locales de juego ni a loterías cuando sus normas específicas así lo determinen). Más información al dorso.";
        public static String TTL_SOLIC_BAJA = "Cancelación en el RGIAJ (BAJA en el Registro, si está inscrito y desea volver a jugar)";
        public static String TTL_SOLIC_CERT = "Certificado de situación en el RGIAJ";
        public static String TTL_SOLIC_MODIF = "Modificación de datos contenidos en el RGIAJ";
        public static String TTL_SOLIC_NOTIF_CHECK = "Autorizo a la notificación del resultado de la tramitación de la solicitud vía sede electrónica de la DGOJ. Para acceder a las mismas deberá disponer de un certificado electrónico reconocido o usuario en el sistema Cl@ve y al menos haber accedido a la sede electrónica una vez con uno de los mencionados sistemas." ;
        public static String TTL_DECL_TITLE = "DECLARACION, LUGAR, FECHA Y FIRMA";
        public static String TTL_DECL_TEXT = "La persona abajo firmante, DECLARA, bajo su expresa responsabilidad, que ha leído toda la información relacionada al dorso, que se ha atenido a las instrucciones contenidas en la solicitud y que son ciertos los datos que se expresan.\n";
        /**
         * Each heading field, such as JUG_PARAG_01, is followed by its body paragraphs, which add
         * _1, _2 and so on to the same name.
         */
        public static String JUG_PARAG_01 = "EL REGISTRO GENERAL DE INTERDICCIONES DE ACCESO AL JUEGO:";
        public static String JUG_PARAG_01_1 = "En este Registro se recogen los datos de aquellas personas que voluntariamente no desean ejercer sus derechos al libre acceso a los juegos de azar ofrecidos por cualquier empresa comercializadora de juegos de azar y donde la normativa reguladora de dichos juegos especifique que es necesaria la identificación previa a realizar cualquier actividad de juego.";
        public static String JUG_PARAG_01_2 = "La inscripción en el RGIAJ tendrá efectos en todo el territorio nacional y supondrá la prohibición de acceso al juego online (ver operadores licenciados en www.ordenacionjuego.es/es/operadores/buscar) siempre y cuando se haya realizado la inscripción utilizando como documento identificativo el DNI o NIE. Una vez inscrito en el RGIAJ, los operadores de juego online son notificados de forma automática, prohibiéndose el acceso a sus plataformas de juego.";
        public static String JUG_PARAG_01_3 = "En los juegos gestionados por las Comunidades Autónomas en el ámbito de sus competencias, las Unidades de Juego correspondientes se descargan las actualizaciones del Registro al objeto de que se incluyan en los procedimientos habilitados para evitar el acceso a aquellos juegos donde la respectiva normativa autonómica determina la necesidad de comprobar la inexistencia de inscripción (para más detalle consultar http://www.ordenacionjuego.es/es/ccaa-rgiaj-ficha).";
        public static String JUG_PARAG_01_4 = "Por otro lado, las Comunidades Autónomas que tengan suscrito un convenio de interconexión automatizada de sus Registros con el RGIAJ, procederán a aplicar la inscripción o cancelación en su correspondiente registro de prohibidos en los términos fijados por dicho convenio.";
        public static String JUG_PARAG_01_5 = "En relación con los juegos de carácter reservado (loterías) que se desarrollan de forma presencial, la inscripción en el RGIAJ puede suponer la prohibición de participar en los mismos en la medida de que sus normas regulatorias así lo establezcan, pudiendo ser ésta aplicada en el momento del pago de premios.";


        public static String JUG_PARAG_02 = "NORMATIVA APLICABLE";
        public static String JUG_PARAG_02_1 = "El procedimiento de inscripción en el Registro General de Interdicciones de Acceso al Juego (RGIAJ), se regula en el Real Decreto 1614/2011, de 14 de noviembre, por el que se desarrolla la Ley 13/2011, de 27 de mayo, de Regulación del juego, en lo relativo a licencias, autorizaciones y registros de juego.";

        public static String JUG_PARAG_03 = "TRAMITACIÓN DE LA SOLICITUD POR LA DIRECCIÓN GENERAL";
        public static String JUG_PARAG_03_1 = "Transcurridos 15 días desde la entrada de su solicitud en la DGOJ, recibirá en el domicilio indicado una carta confirmando el resultado del trámite solicitado. Si transcurrido dicho plazo no recibe la confirmación, póngase en contacto con esta Dirección General a través de la cuenta de correo: dgoj.interdicciones@ordenacionjuego.gob.es o en el teléfono 914 250 811. En tanto no reciba la comunicación el trámite no estará resuelto.";

        public static String JUG_PARAG_04 = "DURACIÓN";
        public static String JUG_PARAG_04_1 = "La inscripción en el RGIAJ es indefinida. No obstante, a petición del interesado podrá solicitarse la cancelación de la inscripción, transcurrido un periodo mínimo de seis meses desde la mencionada inscripción. ";

        public static String JUG_PARAG_05 = "MODIFICACIÓN DE DATOS";
        public static String JUG_PARAG_05_1 = "En cumplimiento del artículo 61. Modificación y cancelación de los datos inscritos del Real Decreto 1614/2011, de 14 de noviembre por el que se desarrolla la Ley 13/2011, de 27 de mayo, de Regulación del juego, en lo relativo a licencias, autorizaciones y registros de juego,el interesado inscrito en el RGIAJ deberá notificar a la dirección General de Ordenación del Juego para su modificación los cambios que se produjeran en los datos inscritos en el Registro.";

        public static String JUG_PARAG_06 = "RECURSOS";
        public static String JUG_PARAG_06_1 = "Contra el acto administrativo derivado de la presente solicitud, que no pone fin a la vía administrativa, podrá interponerse recurso de alzada ante el titular de la DGOJ en el plazo de un mes, contado desde el siguiente a su notificación, de acuerdo a lo que disponen los arts. 121 y 122 de la Ley 39/2015, de 1 de octubre,del Procedimiento Administrativo Común de las Administraciones Públicas.";

        public static String JUG_PARAG_08 = "Más información en www.jugarBIEN.es";

        /**
         * P3_00 heads the data-protection section and P3_01 introduces it. After that, each
         * even-numbered field is a processing title and the next odd-numbered field describes it.
         */
        public static String JUG_PARAG_P3_00 = "PROTECCIÓN DE DATOS";
        public static String JUG_PARAG_P3_01 = "De conformidad con lo dispuesto en el Art. 13 del Reglamento (UE) 2016/679 del Parlamento Europeo y del Consejo de 27 de abril de 2016 (Reglamento General de Protección de Datos Personales), le informamos que los datos personales facilitados mediante el presente formulario, y demás que se adjuntan, serán tratados por la Dirección General de Ordenación del Juego (DGOJ) con las siguientes finalidades, en base al tipo de tratamiento aplicable. A su vez, el mencionado tratamiento de datos personales es necesario para el interés público o el ejercicio de poderes públicos conferidos a la DGOJ por la ley 13/2011 de regulación del juego y podrían ser comunicados a terceros según el tratamiento que les implique:";
        public static String JUG_PARAG_P3_02 = "Datos personales asociados al usuario de la sede (Tratamiento de Datos de los ciudadanos en su relación con la DGOJ)";
        public static String JUG_PARAG_P3_03 = "La finalidad del tratamiento es la gestión de los datos facilitados por las personas físicas a la hora de realizar cualquier trámite administrativo tales como presentar solicitudes, solicitar información, consultas, denuncias, reclamaciones, etc, lo que permitirá, a través de los datos de registro, poder realizar las notificaciones, gestionar sus solicitudes, etc. Sus datos personales no se comunicarán a terceros, ni está prevista transferencia a terceros países u organizaciones internacionales. Para más detalles e información de cómo ejercitar sus derechos, consulte el siguiente enlace (https://sede.ordenacionjuego.gob.es/es/inf-privacidad-datos-tratamiento-DatosCiudadanos).";
        public static String JUG_PARAG_P3_04 = "Datos personales asociados al solicitante en su relación con el mercado del juego (Tratamiento de datos para la Supervisión, Inspección y Monitorización del mercado del juego)";
        public static String JUG_PARAG_P3_05 = "La finalidad del tratamiento de los datos es poder monitorizar, investigar, supervisar, controlar e inspeccionar las actividades de juego online, así como para tratamiento con fines históricos, estadísticos y científicos. En este caso, sus datos podrían ser comunicados a las Fuerzas y Cuerpos de Seguridad del Estado y al Servicio Ejecutivo de la Comisión de Prevención del Blanqueo de Capitales e Infracciones Monetarias (artículo 24 Ley 13/2011, de 27 de mayo, de regulación del juego), Tribunales y AEAT. De igual forma, en juegos ofertados en entorno de liquidez internacional podrían ser comunicados a las Autoridades reguladoras de juego online del EEE (artículos 21 y 24 de Ley 13/2011). Para más detalles e información de cómo ejercitar sus derechos, consulte el siguiente enlace (https://sede.ordenacionjuego.gob.es/es/inf-privacidad-datos-tratamiento-InspeccionJuego).";
        public static String JUG_PARAG_P3_06 = "Datos personales asociados al solicitante en el ejercicio de sus derechos (Tratamiento de datos para la Gestión de Interdicciones de acceso al juego)";
        public static String JUG_PARAG_P3_07 = "La finalidad del tratamiento es la gestión de Interdicciones de acceso al juego posibilitando la exclusión a actividades de juego, así como elaboración de tratamientos con fines históricos, estadísticos y científicos en materia de juego, y su incidencia en la sociedad. Sus datos personales serán comunicados a los operadores de juego habilitados con licencia de juego online, a los operadores sujetos a reserva de actividad (loterías), y a las Comunidades Autónomas al objeto de hacer efectivo su derecho a que les sea prohibida la participación en las actividades de juego. Por otra parte, no está prevista transferencia a terceros países u organizaciones internacionales. Para más detalles e información de cómo ejercitar sus derechos, consulte el siguiente enlace (https://sede.ordenacionjuego.gob.es/es/inf-privacidad-datos-tratamiento-Rgiaj)";
    }
}
