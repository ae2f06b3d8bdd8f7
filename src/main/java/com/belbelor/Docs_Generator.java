/*
 * Turns data read from an identity document, contact details, a capture time, a location and up to
 * three bitmaps into a three-page A4 PDF file. Callers fill the instance through the setters and
 * then call GeneratePDF, which opens the file named by setFileName and runs addMetaData,
 * addTitlePage, addAditionalPage and addPrivacyPolicyPage in that order, with page breaks between
 * the last three. The title page reads every stored field to build tables of personal data,
 * request type, notification choice and location, then draws the photo, selfie and map at fixed
 * page coordinates. The later pages hold fixed texts from AppUtils.PDFUtil and a logo. The
 * Document being written and a scratch table cell live in static fields, so every instance shares
 * them.
 */
package com.belbelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.belbelor.jj2000.J2kStreamDecoder;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import de.lormevex.androsmex.mrtd.DG11;
import de.lormevex.androsmex.mrtd.DG13;
import de.lormevex.androsmex.mrtd.DG1_Dnie;
import de.lormevex.androsmex.mrtd.DG2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Getters and setters only store and return fields; nothing is checked or copied until GeneratePDF
 * reads them, so any field left unset shows up as an omitted row, an "N/A" or a missing image.
 */
public class Docs_Generator {

    // Fuentes del documento PDF

    private static Font mediumBold = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD);
    /**
     * Together with mediumBold, the 12-point fonts are used for the title-page labels (bold) and
     * values (normal), the 10-point fonts for the headings and bodies of pages two and three, and
     * the 9-point bold font only for the declaration text.
     */
    private static Font mediumNormal = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.NORMAL);
    private static Font small10Normal = new Font(Font.FontFamily.TIMES_ROMAN, 10, Font.NORMAL);
    private static Font small10Bold = new Font(Font.FontFamily.TIMES_ROMAN, 10, Font.BOLD);
    private static Font smallBold = new Font(Font.FontFamily.TIMES_ROMAN, 9, Font.BOLD);

    /**
     * Used only to open the logo assets, so it must be non-null before GeneratePDF; a null context
     * makes getAssets() throw a NullPointerException, which the IOException handlers do not catch.
     */
    private Context myContext = null;
    /**
     * Printed as an "X" or a "-" in the single-row notification table on the title page.
     */
    private boolean m_bAceptNotification;

    /**
     * Passed straight to new File in GeneratePDF, so it must be set first; a null name makes the
     * File constructor throw a NullPointerException before any output is opened.
     */
    private String fileName = null;
    /**
     * Printed as given in the capture row; when null, that row is left out entirely.
     */
    private String m_timeStamp;
    /**
     * When set, its coordinates fill the GPS row; when null, both the GPS row and the city row
     * show the "unknown" texts.
     */
    private Location m_loc;
    private String m_city;

    /**
     * Compared with MyAppRGIAJ.DOC_ALTA, DOC_MODIF, DOC_BAJA and DOC_CERT to place the "X"; an
     * unset field keeps the int default 0.
     */
    private int m_doc_type;
    /**
     * The three contact strings are printed as given in the title-page table; getContactData
     * selects them by number.
     */
    private String m_cont_email;
    private String m_cont_movil;
    private String m_cont_fijo;

    /**
     * Each data group is optional; the title page leaves out or replaces the rows whose source is
     * null, as described at each use.
     */
    private DG1_Dnie m_dg1 = null;
    private DG2 m_dg2 = null;
    private DG11 m_dg11 = null;
    private DG13 m_dg13 = null;
    /**
     * Either set directly or filled by getBitmapDG2 as a cache of the decoded photo.
     */
    private Bitmap pdfDocumentBitmap;
    private Bitmap pdfCaptureBitmap;
    private Bitmap pdfGoogleMapsBitmap;

    /**
     * Static, so a second GeneratePDF call, even from another instance, replaces the document the
     * first one is writing.
     */
    private static Document document;
    /**
     * Scratch cell rebuilt with new PdfPCell before each use in addTitlePage; its settings never
     * carry over from one cell to the next.
     */
    private static PdfPCell table_cell;

    public Docs_Generator(Context c) { myContext = c; }

    // Recepcion de datos a incluir en el documento PDF

    public void setAceptarNotificaciones(boolean op) { m_bAceptNotification = op; }
    public boolean getAceptarNotificaciones() { return m_bAceptNotification; }

    public void SetTimeStamp(String ts) { m_timeStamp = ts; }
    public String getTimeStamp() {return m_timeStamp; }

    public void SetLocation(Location ll) { m_loc = ll; }
    public Location getLocation() {return m_loc; }

    public void SetCity(String c) { m_city = c; }
    public String getCity() {return m_city; }

    public void SetDG1(DG1_Dnie dg) { m_dg1 = dg; }

    public DG1_Dnie getDG1() {
        return m_dg1;
    }

    public  DG11 getDG11() {
        return m_dg11;
    }

    public DG13 getDG13() {
        return m_dg13;
    }

    public DG2 getDG2() {
        return m_dg2;
    }

    /**
     * A bitmap set here is returned by getBitmapDG2 without decoding m_dg2 at all.
     */
    public void SetBitmapDG2(Bitmap bmp) { this.pdfDocumentBitmap = bmp; }

    /**
     * Returns the cached bitmap if there is one; otherwise decodes the image bytes of m_dg2 with
     * J2kStreamDecoder and caches the result. If m_dg2 is null or decoding throws, it returns null
     * and leaves the cache empty, so the next call tries again.
     */
    public Bitmap getBitmapDG2() {

        if (pdfDocumentBitmap != null) return pdfDocumentBitmap;
        Bitmap dg2 = null;

        if (m_dg2 != null) {
            try {
                // A local byte array that hides the static document field inside this block.
                byte[] document = m_dg2.getImageBytes();
                J2kStreamDecoder decoder = new J2kStreamDecoder();
                java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(document);
                dg2 = decoder.decode(in);
                // Cached only after decode returns, so an exception never leaves a half-built
                // value here.
                pdfDocumentBitmap = dg2;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This is null whenever m_dg2 is null or the decode failed; the caller in addTitlePage
        // must cope with that.
        return dg2;
    }

    public void SetBitmapSelfie(Bitmap bmp) { this.pdfCaptureBitmap = bmp; }

    public void SetBitmapGoogleMap(Bitmap bmp) { this.pdfGoogleMapsBitmap = bmp; }
    public Bitmap getBitmapGoogleMap() { return this.pdfGoogleMapsBitmap; }

    public Bitmap getBitmapSelfie() { return this.pdfCaptureBitmap; }

    public void SetDG11(DG11 dg) { m_dg11 = dg; }

    public void SetDG13(DG13 dg) { m_dg13 = dg; }

    public void SetDG2(DG2 dg) { m_dg2 = dg; }

    public void setFileName(String fn) { this.fileName = fn; }

    public void SetDocumentType(int tipo) { this.m_doc_type = tipo; }
    public int getDocumentType() { return this.m_doc_type; }

    /**
     * Stores all three values at once; each one may be null and is printed as given.
     */
    public void SetContactData(String email, String movil, String fijo) {
        this.m_cont_email = email;
        this.m_cont_movil = movil;
        this.m_cont_fijo = fijo;
    }

    /**
     * Selector values: 1 gives the email, 2 the mobile number and 3 the landline; any other value,
     * e.g. 0 or 4, falls out of the switch and returns null.
     */
    public String getContactData(int t) {
        switch (t) {
            case 1: return m_cont_email;
            case 2: return m_cont_movil;
            case 3: return m_cont_fijo;
        }
        return null;
    }

    public String getFileName() { return this.fileName; }

    /**
     * The steps must run in order: the writer is bound before open(), content is added only while
     * the document is open, and close() writes the finished PDF. Any exception from a page builder
     * propagates to the caller after the finally block has closed the stream.
     */
    public void GeneratePDF() throws Exception {

        // Lanza la creacion del fichero PDF

        File archivo = new File(fileName);
        // iText margin order is left, right, top, bottom, in points. The title page places its
        // logos and photos at absolute coordinates that do not depend on these margins.
        document = new Document(PageSize.A4, 30, 30, 60, 30);
        // The false flag truncates any existing file at that path instead of appending to it.
        FileOutputStream ficheroPdf = new FileOutputStream(archivo, false);
        try {
            // Binding the writer before open() makes everything added to document go to
            // ficheroPdf.
            PdfWriter.getInstance(document, ficheroPdf);
            document.open();
            addMetaData(document);
            addTitlePage(document);
            // Starts page two, so the fixed texts never share a page with the form; a second
            // newPage below does the same for the privacy texts.
            document.newPage();
            addAditionalPage(document);
            document.newPage();
            addPrivacyPolicyPage(document);
            document.close();
        } finally {
            // document.close() has closed it already, unless a page failed
            ficheroPdf.close();
        }
    }

    /**
     * Stores fixed title, subject, keyword, author and creator strings in the PDF information
     * entries; none of them depend on the collected data.
     */
    private static void addMetaData(Document document) {
        // Añade datos y metadatos del documento PDF
        document.addTitle("Android");
        document.addSubject("Solicitud personal RGIAJ");
        document.addKeywords("Java, Android");
        document.addAuthor("AppRGIAJ");
        document.addCreator("AppRGIAJ");
    }

    /**
     * Each blank line is a nested Paragraph holding one space; a count of zero or less adds
     * nothing.
     */
    private static void addEmptyLine(Paragraph paragraph, int number) {
        // Añade lineas en blanco al documento PDF
        for (int i = 0; i < number; i++) {
            paragraph.add(new Paragraph(" "));
        }
    }

    /**
     * Content in the text flow is collected in the dni paragraph and added in one call at the end,
     * while logos and photos go straight to the document at absolute positions. A logo that cannot
     * be opened is only logged and the page is built without it.
     */
    private void addTitlePage(Document document) throws DocumentException, IOException {
        // Añade una pagina de cabecera PDF que comprende 3 parrafos:
        // de titulo, de datos del ciudadano y de consentimiento

        try {
            InputStream logo = myContext.getAssets().open("logo_j_juego_grande.png");
            Bitmap bm = BitmapFactory.decodeStream(logo);
            logo.close();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The bitmap is re-encoded as PNG bytes because Image.getInstance takes encoded image
            // data; PNG is lossless, so the quality value of 100 has no effect.
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image img = null;
            img = Image.getInstance(stream.toByteArray());
            // Coordinates are in points from the bottom-left corner of the page, so y=760 is near
            // the top of the 842-point A4 page; this logo is drawn at 50% size at the left, the
            // second at 40% near the right edge (x=500).
            img.setAbsolutePosition(30, 760);
            img.scalePercent(50);
            document.add(img);

            logo = myContext.getAssets().open("logo_Autoexclusion_imp.png");
            Bitmap bmAutoex = BitmapFactory.decodeStream(logo);
            logo.close();
            ByteArrayOutputStream streamAutoex = new ByteArrayOutputStream();
            bmAutoex.compress(Bitmap.CompressFormat.PNG, 100, streamAutoex);
            Image imgAutoex = Image.getInstance(streamAutoex.toByteArray());
            imgAutoex.setAbsolutePosition(500, 760);
            imgAutoex.scalePercent(40);

            document.add(imgAutoex);

        } catch (IOException e) {
            e.printStackTrace();
        }

        Paragraph preface = new Paragraph();
        // We add one empty line
        addEmptyLine(preface, 1);
        // Header
        preface.add(new Paragraph(AppUtils.PDFUtil.REGISTRO_APP, mediumBold));
        document.add(preface);

        Paragraph intro = new Paragraph();
        intro.add(new Paragraph(AppUtils.PDFUtil.REGISTRO_APP2, mediumBold));
        document.add(intro);

        // Fondo rectangular
        Rectangle rect2 = new Rectangle(40, 600, 500, 800);
        // Shared background shade for every data cell; it is passed both to the tables' default
        // cells and to each explicit PdfPCell.
        BaseColor lcolor = new BaseColor(242, 219, 218);
        rect2.setBackgroundColor(lcolor);

        // Seccion de Datos personales

        Paragraph ciudadano = new Paragraph();
        ciudadano.add(new Paragraph(AppUtils.PDFUtil.DATOSCIUDADANO,mediumBold));

        document.add(ciudadano);

        // Creamos un array de 5 columnas para los datos del dg1
        // Bloque cabecera del ciudadano
        // Rellenamos la tabla de los datos del documento DNI mediante celdas

        Paragraph dni = new Paragraph();

        // Cells fill rows of five equal columns in the order they are added, each taking its
        // colspan; when a block is skipped, e.g. the name rows when m_dg1 is null, every later
        // cell moves to a different position.
        PdfPTable dni_table = new PdfPTable(5);
        // Default-cell settings apply only to cells added as a Paragraph; cells built as PdfPCell
        // carry their own border and background, which is why every explicit cell sets them again.
        dni_table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        dni_table.setWidthPercentage(100f);
        dni_table.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        dni_table.getDefaultCell().setBackgroundColor(lcolor);
        dni_table.getDefaultCell().setPaddingLeft(10f);
        dni_table.setWidths(new float[]{1,1,1,1,1});

        // Name and surname appear only when m_dg1 is set and are upper-cased before printing.
        if (m_dg1 != null) {
            dni_table.addCell(new Paragraph(AppUtils.PDFUtil.TTLNOMBRE, mediumBold));
            table_cell = new PdfPCell(new Paragraph(m_dg1.getName().toUpperCase(), mediumNormal));
            table_cell.setBackgroundColor(lcolor);
            table_cell.setColspan(1);
            table_cell.setBorder(Rectangle.NO_BORDER);
            table_cell.setPaddingTop(2f);
            dni_table.addCell(table_cell);

            dni_table.addCell(new Paragraph(AppUtils.PDFUtil.TTLAPELLIDOS, mediumBold));
            table_cell = new PdfPCell(new Paragraph(m_dg1.getSurname().toUpperCase(), mediumNormal));
            table_cell.setBackgroundColor(lcolor);
            table_cell.setColspan(3);
            table_cell.setBorder(Rectangle.NO_BORDER);
            table_cell.setPaddingTop(2f);
            dni_table.addCell(table_cell);
        }

        // The document-type label spans two columns and its value is always the fixed TTLTIPODOC1
        // text, whatever document was read.
        table_cell = new PdfPCell(new Paragraph(AppUtils.PDFUtil.TTLTIPODOC, mediumBold));
        table_cell.setColspan(2);
        table_cell.setBackgroundColor(lcolor);
        table_cell.setBorder(Rectangle.NO_BORDER);
        dni_table.addCell(table_cell);
        table_cell = new PdfPCell(new Paragraph(AppUtils.PDFUtil.TTLTIPODOC1, mediumNormal));
        table_cell.setColspan(1);
        table_cell.setBackgroundColor(lcolor);
        table_cell.setBorder(Rectangle.NO_BORDER);
        dni_table.addCell(table_cell);

        // The document-number row is added only when m_dg1 exists and its type is not exactly "P"
        // (compareTo gives 0 only for equal strings). It prints the DG11 personal number when
        // m_dg11 is set, otherwise the optional data from DG1; for type "P" the row is left out.
        if (m_dg1 != null && m_dg1.getDocType().compareTo("P")!=0) {
            if (m_dg11 != null) {
                table_cell = new PdfPCell(new Paragraph(AppUtils.PDFUtil.TTLDNIDOC_MAYS, mediumBold));
                table_cell.setColspan(1);
                table_cell.setBackgroundColor(lcolor);
                table_cell.setBorder(Rectangle.NO_BORDER);
                dni_table.addCell(table_cell);
                table_cell = new PdfPCell(new Paragraph(m_dg11.getPersonalNumber().toUpperCase(), mediumNormal));
                table_cell.setColspan(2);
                table_cell.setBackgroundColor(lcolor);
                table_cell.setBorder(Rectangle.NO_BORDER);
                dni_table.addCell(table_cell);
            } else {
                table_cell = new PdfPCell(new Paragraph(AppUtils.PDFUtil.TTLDNIDOC_MAYS, mediumBold));
                table_cell.setColspan(1);
                table_cell.setBackgroundColor(lcolor);
                table_cell.setBorder(Rectangle.NO_BORDER);
                dni_table.addCell(table_cell);
                table_cell = new PdfPCell(new Paragraph(m_dg1.getOptData().toUpperCase(), mediumNormal));
                table_cell.setColspan(2);
                table_cell.setBackgroundColor(lcolor);
                table_cell.setBorder(Rectangle.NO_BORDER);
                dni_table.addCell(table_cell);
            }
        }

        if (m_dg1 != null) {
            // Nationality, birth date and sex rows depend only on m_dg1 and are skipped together
            // when it is null.
            table_cell = new PdfPCell(new Paragraph(AppUtils.PDFUtil.TTLNACIONALIDAD, mediumBold));
            table_cell.setColspan(2);
            table_cell.setBackgroundColor(lcolor);
            table_cell.setBorder(Rectangle.NO_BORDER);
            dni_table.addCell(table_cell);
            table_cell = new PdfPCell(new Paragraph(m_dg1.getNationality().toUpperCase(), mediumNormal));
            table_cell.setColspan(3);
            table_cell.setBackgroundColor(lcolor);
            table_cell.setBorder(Rectangle.NO_BORDER);
            dni_table.addCell(table_cell);

            table_cell = new PdfPCell(new Paragraph(AppUtils.PDFUtil.TTLFECHANACIMIENTO, mediumBold));
            table_cell.setColspan(2);
            table_cell.setBackgroundColor(lcolor);
            table_cell.setBorder(Rectangle.NO_BORDER);
            dni_table.addCell(table_cell);
            // Reformatear fecha nacimiento
            String strDateOfBirth = m_dg1.getDateOfBirth();
            try {
                // A two-digit year is placed within the 100 years before now, e.g. "850317"
                // becomes "17/03/1985". If parsing fails, the raw string is printed unchanged.
                Date date=AppUtils.birthDateFormat().parse(strDateOfBirth);
                // Locale.UK fixes the digits and separators, so the result is always
                // day/month/four-digit year.
                strDateOfBirth = new SimpleDateFormat("dd/MM/yyyy", Locale.UK).format(date);
            } catch (Exception e) { e.printStackTrace();}
            table_cell = new PdfPCell(new Paragraph(strDateOfBirth, mediumNormal));
            table_cell.setColspan(1);
            table_cell.setBackgroundColor(lcolor);
            table_cell.setBorder(Rectangle.NO_BORDER);
            dni_table.addCell(table_cell);

            dni_table.addCell(new Paragraph(AppUtils.PDFUtil.TTLSEXO, mediumBold));
            // Only the first character of the upper-cased sex is printed, e.g. "female" becomes
            // "F"; an empty string would throw here, and that exception is not caught.
            table_cell = new PdfPCell(new Paragraph(m_dg1.getSex().toUpperCase().substring(0,1), mediumNormal));
            table_cell.setColspan(1);
            table_cell.setBackgroundColor(lcolor);
            table_cell.setBorder(Rectangle.NO_BORDER);
            dni_table.addCell(table_cell);
        }

        // Each address field uses the first source available: DG11, then DG13, then "N/A". From
        // DG11, index 1 supplies the address, 3 the province and 2 the town.
        dni_table.addCell(new Paragraph(AppUtils.PDFUtil.TTLDOMICILIO, mediumBold));
        if (m_dg11 != null)
            table_cell = new PdfPCell(new Paragraph(m_dg11.getAddress(1), mediumNormal));
        else {
            if (m_dg13 != null)
                table_cell = new PdfPCell(new Paragraph(m_dg13.getActualAddress(), mediumNormal));
            else
                table_cell = new PdfPCell(new Paragraph("N/A", mediumNormal));
        }
        table_cell.setColspan(4);
        table_cell.setBackgroundColor(lcolor);
        table_cell.setBorder(Rectangle.NO_BORDER);
        dni_table.addCell(table_cell);
        dni_table.addCell(new Paragraph(AppUtils.PDFUtil.TTLDOMICILIO_PROV, mediumBold));
        if (m_dg11 != null)
            table_cell = new PdfPCell(new Paragraph(m_dg11.getAddress(3), mediumNormal));
        else {
            if (m_dg13 != null)
                table_cell = new PdfPCell(new Paragraph(m_dg13.getActualProvince(), mediumNormal));
            else
                table_cell = new PdfPCell(new Paragraph("N/A", mediumNormal));
        }
        table_cell.setColspan(1);
        table_cell.setBackgroundColor(lcolor);
        table_cell.setBorder(Rectangle.NO_BORDER);
        dni_table.addCell(table_cell);
        dni_table.addCell(new Paragraph(AppUtils.PDFUtil.TTLDOMICILIO_POB, mediumBold));
        if (m_dg11 != null)
            table_cell = new PdfPCell(new Paragraph(m_dg11.getAddress(2), mediumNormal));
        else {
            if (m_dg13 != null)
                table_cell = new PdfPCell(new Paragraph(m_dg13.getActualPopulation(), mediumNormal));
            else
                table_cell = new PdfPCell(new Paragraph("N/A", mediumNormal));
        }
        table_cell.setColspan(2);
        table_cell.setBackgroundColor(lcolor);
        table_cell.setBorder(Rectangle.NO_BORDER);
        dni_table.addCell(table_cell);

        // Contact values are printed unchanged; the mobile cell spans one column, the landline two
        // and the email four.
        dni_table.addCell(new Paragraph(AppUtils.PDFUtil.TTLCONTACT_MOVIL, mediumBold));
        table_cell = new PdfPCell(new Paragraph(m_cont_movil, mediumNormal));
        table_cell.setColspan(1);
        table_cell.setBackgroundColor(lcolor);
        table_cell.setBorder(Rectangle.NO_BORDER);
        dni_table.addCell(table_cell);
        dni_table.addCell(new Paragraph(AppUtils.PDFUtil.TTLCONTACT_FIJO, mediumBold));
        table_cell = new PdfPCell(new Paragraph(m_cont_fijo, mediumNormal));
        table_cell.setColspan(2);
        table_cell.setBackgroundColor(lcolor);
        table_cell.setBorder(Rectangle.NO_BORDER);
        dni_table.addCell(table_cell);

        dni_table.addCell(new Paragraph(AppUtils.PDFUtil.TTLCONTACT_EMAIL, mediumBold));
        table_cell = new PdfPCell(new Paragraph(m_cont_email, mediumNormal));
        table_cell.setColspan(4);
        table_cell.setBackgroundColor(lcolor);
        table_cell.setBorder(Rectangle.NO_BORDER);
        dni_table.addCell(table_cell);

        dni.add(dni_table);

        // Tabla sobre TIPO DE SOLICITUD

        addEmptyLine(dni, 1);

        // A one-column table used only as a section heading in the flow; the same pattern serves
        // the location and declaration headings below.
        PdfPTable sol_table = new PdfPTable(1);
        sol_table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        sol_table.setWidthPercentage(100f);
        sol_table.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        sol_table.addCell(new Paragraph(AppUtils.PDFUtil.TTL_SOLIC_TITLE, mediumBold));

        dni.add(sol_table);

        // Tabla con AM_ALTA, AM_MODIFICACIÓN, AM_BAJA, CERTIFICADO

        PdfPTable tiposol_table = new PdfPTable(2);
        // A 1:9 width ratio gives a narrow column for the "X"/"-" marker and a wide one for the
        // option text.
        tiposol_table.setWidths(new float[]{1,9});
        tiposol_table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

        tiposol_table.setWidthPercentage(100f);
        tiposol_table.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
        tiposol_table.getDefaultCell().setBackgroundColor(lcolor);
        // Only the option whose constant equals t_doc gets an "X"; all others get "-". If t_doc
        // matches none of the four constants, every row shows "-".
        int t_doc = getDocumentType();
        // 1: alta
        if (t_doc==MyAppRGIAJ.DOC_ALTA)
            tiposol_table.addCell(new Paragraph("  X  ", mediumBold));
        else
            tiposol_table.addCell(new Paragraph("  -  ", mediumBold));
        table_cell = new PdfPCell(new Paragraph(AppUtils.PDFUtil.TTL_SOLIC_ALTA, mediumNormal));
        table_cell.setBackgroundColor(lcolor);
        table_cell.setColspan(2);
        table_cell.setBorder(Rectangle.NO_BORDER);
        tiposol_table.addCell(table_cell);

        // 2: modificacion
        if (t_doc==MyAppRGIAJ.DOC_MODIF)
            tiposol_table.addCell(new Paragraph("  X  ", mediumBold));
        else
            tiposol_table.addCell(new Paragraph("  -  ", mediumBold));
        table_cell = new PdfPCell(new Paragraph(AppUtils.PDFUtil.TTL_SOLIC_MODIF, mediumNormal));
        table_cell.setBackgroundColor(lcolor);
        table_cell.setColspan(2);
        table_cell.setBorder(Rectangle.NO_BORDER);
        tiposol_table.addCell(table_cell);

        // 3: baja
        if (t_doc==MyAppRGIAJ.DOC_BAJA)
            tiposol_table.addCell(new Paragraph("  X  ", mediumBold));
        else
            tiposol_table.addCell(new Paragraph("  -  ", mediumBold));
        table_cell = new PdfPCell(new Paragraph(AppUtils.PDFUtil.TTL_SOLIC_BAJA, mediumNormal));
        table_cell.setBackgroundColor(lcolor);
        table_cell.setColspan(2);
        table_cell.setBorder(Rectangle.NO_BORDER);
        tiposol_table.addCell(table_cell);

        // 4: certificado
        if (t_doc==MyAppRGIAJ.DOC_CERT)
            tiposol_table.addCell(new Paragraph("  X  ", mediumBold));
        else
            tiposol_table.addCell(new Paragraph("  -  ", mediumBold));

        table_cell = new PdfPCell(new Paragraph(AppUtils.PDFUtil.TTL_SOLIC_CERT, mediumNormal));
        table_cell.setBackgroundColor(lcolor);
        table_cell.setColspan(2);
        table_cell.setBorder(Rectangle.NO_BORDER);
        tiposol_table.addCell(table_cell);

        dni.add(tiposol_table);

        addEmptyLine(dni, 1);

        // Tabla con opción de notificaciones

        PdfPTable noti_table = new PdfPTable(2);
        noti_table.setWidths(new float[]{1,9});
        noti_table.getDefaultCell().setBorder(Rectangle.NO_BORDER);

        noti_table.setWidthPercentage(100f);
        noti_table.setHorizontalAlignment(Rectangle.ALIGN_CENTER);
        noti_table.getDefaultCell().setBackgroundColor(lcolor);
        // Reads the flag through its getter; true prints "X", false prints "-".
        if (getAceptarNotificaciones())
            noti_table.addCell(new Paragraph("  X  ", mediumBold));
        else
            noti_table.addCell(new Paragraph("  -  ", mediumBold));

        table_cell = new PdfPCell(new Paragraph(AppUtils.PDFUtil.TTL_SOLIC_NOTIF_CHECK, mediumNormal));
        table_cell.setBackgroundColor(lcolor);
        table_cell.setColspan(2);
        table_cell.setBorder(Rectangle.NO_BORDER);
        noti_table.addCell(table_cell);

        dni.add(noti_table);

        addEmptyLine(dni, 1);

        // Tabla Título UBICACION

        PdfPTable ubi_table = new PdfPTable(1);
        ubi_table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        ubi_table.setWidthPercentage(100f);
        ubi_table.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        ubi_table.addCell(new Paragraph(AppUtils.PDFUtil.UBICACION_TITLE, mediumBold));

        dni.add(ubi_table);

        // Tabla Fecha y hora con fondo de color - ubicacion - Imágenes de captura

        PdfPTable datos_table = new PdfPTable(2);
        datos_table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        datos_table.setWidthPercentage(100f);
        datos_table.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        datos_table.getDefaultCell().setBackgroundColor(lcolor);
        datos_table.getDefaultCell().setPaddingLeft(10f);

        // FECHA Y HORA?
        if (m_timeStamp != null) {
            // This value cell uses the default font, unlike the other value cells, which use
            // mediumNormal.
            datos_table.addCell(new Paragraph(AppUtils.PDFUtil.FECHA_CAPTURA, mediumBold));
            table_cell = new PdfPCell(new Paragraph(m_timeStamp));
            table_cell.setBackgroundColor(lcolor);
            table_cell.setColspan(2);
            table_cell.setBorder(Rectangle.NO_BORDER);
            datos_table.addCell(table_cell);
        }

        // With a location, only the GPS row is printed; without one, an unknown-GPS row and an
        // unknown-city row are printed. m_city is not read on either path.
        if (m_loc != null) {

            // Coordenadas GPS
            datos_table.addCell(new Paragraph(AppUtils.PDFUtil.UBICACION_GPS, mediumBold));
            // FORMAT_DEGREES renders each coordinate as decimal degrees with up to five decimals,
            // e.g. latitude 40.4167754 and longitude -3.7037902 give "40.41678 -3.70379".
            String latlon = Location.convert(m_loc.getLatitude(), Location.FORMAT_DEGREES) + " " + Location.convert(m_loc.getLongitude(), Location.FORMAT_DEGREES);
            table_cell = new PdfPCell(new Paragraph(latlon, mediumNormal));
            table_cell.setBackgroundColor(lcolor);
            table_cell.setColspan(2);
            table_cell.setBorder(Rectangle.NO_BORDER);
            datos_table.addCell(table_cell);
        } else {
            // Long/Lat no disponibles
            datos_table.addCell(new Paragraph(AppUtils.PDFUtil.UBICACION_GPS, mediumBold));
            table_cell = new PdfPCell(new Paragraph(AppUtils.PDFUtil.UBICACION_GPS_UNK, mediumNormal));
            table_cell.setBackgroundColor(lcolor);
            table_cell.setColspan(2);
            table_cell.setBorder(Rectangle.NO_BORDER);
            datos_table.addCell(table_cell);

            // Localidad desconocida
            datos_table.addCell(new Paragraph(AppUtils.PDFUtil.UBICACION_GPS_CITY, mediumBold));
            table_cell = new PdfPCell(new Paragraph(AppUtils.PDFUtil.UBICACION_GPS_CITY_UNK, mediumNormal));
            table_cell.setBackgroundColor(lcolor);
            table_cell.setColspan(2);
            table_cell.setBorder(Rectangle.NO_BORDER);
            datos_table.addCell(table_cell);
        }

            // Imagenes de referencia
        datos_table.addCell(new Paragraph(AppUtils.PDFUtil.IMAGENES_REFERENCIA, mediumBold));
        // Solo si hay mapa mostramos el aviso
        table_cell = new PdfPCell(new Paragraph(pdfGoogleMapsBitmap != null ? AppUtils.PDFUtil.UBICACION_GPS_MAPA : "", mediumBold));
        table_cell.setBackgroundColor(lcolor);
        table_cell.setColspan(2);
        table_cell.setBorder(Rectangle.NO_BORDER);
        table_cell.setPaddingBottom(5f);
        datos_table.addCell(table_cell);

        dni.add(datos_table);
        // The photos below are drawn at fixed coordinates outside the text flow; these seven blank
        // lines only push the following flow content down so that it lands below the images.
        addEmptyLine(dni, 7);

        try {

            // Fotografía DNI

            if (m_dg2 != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // getBitmapDG2 can return null, and calling compress on null throws; the catch
                // below then logs it and skips the selfie and the map as well, since all three
                // share one try block.
                getBitmapDG2().compress(Bitmap.CompressFormat.PNG, 100, stream);
                Image img = null;
                img = Image.getInstance(stream.toByteArray());
                // Photo and selfie are stretched to 100x120 points whatever their aspect ratio, at
                // x=60 and x=175, which leaves a 15-point gap; the map is 250x125 at x=285 and
                // y=215.
                img.scaleAbsolute(100f, 120f);
                img.setAbsolutePosition(60, 195);
                document.add(img);
            }
            //Selfie
            if (pdfCaptureBitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                pdfCaptureBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                Image img = null;
                img = Image.getInstance(stream.toByteArray());
                img.scaleAbsolute(100f, 120f);
                img.setAbsolutePosition(175, 195);
                document.add(img);
            }

            //Mapa
            if (pdfGoogleMapsBitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                pdfGoogleMapsBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                Image img = null;
                img = Image.getInstance(stream.toByteArray());
                img.scaleAbsolute(250f, 125f);
                img.setAbsolutePosition(285, 215);
                document.add(img);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Texto y campos para la firma

        PdfPTable decl_table = new PdfPTable(1);
        decl_table.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        decl_table.setWidthPercentage(100f);
        decl_table.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        decl_table.addCell(new Paragraph(AppUtils.PDFUtil.TTL_DECL_TITLE, mediumBold));
        dni.add(decl_table);

        PdfPTable decl_table2 = new PdfPTable(1);
        decl_table2.getDefaultCell().setBorder(Rectangle.NO_BORDER);
        decl_table2.setWidthPercentage(100f);
        decl_table2.setHorizontalAlignment(Rectangle.ALIGN_LEFT);
        decl_table2.getDefaultCell().setBackgroundColor(lcolor);
        // The declaration uses the 9-point bold font, the smallest on the page, followed by the
        // signature label.
        decl_table2.addCell(new Paragraph(AppUtils.PDFUtil.TTL_DECL_TEXT, smallBold));
        decl_table2.addCell(new Paragraph(AppUtils.PDFUtil.DATOSFIRMA, mediumBold));
        // Six single-space rows in the shaded table leave an empty area below the signature label.
        decl_table2.addCell(new Paragraph(" ", mediumBold));
        decl_table2.addCell(new Paragraph(" ", mediumBold));
        decl_table2.addCell(new Paragraph(" ", mediumBold));
        decl_table2.addCell(new Paragraph(" ", mediumBold));
        decl_table2.addCell(new Paragraph(" ", mediumBold));
        decl_table2.addCell(new Paragraph(" ", mediumBold));

        dni.add(decl_table2);
        // Only now does the whole flow content of the page reach the document; everything added to
        // dni before this line stays in memory.
        document.add(dni);
    }

    /**
     * Builds the second page from five sections, each a bold heading followed by justified
     * 10-point body text. The first section has five body paragraphs separated by blank lines; the
     * others have one. A logo is drawn at the bottom, and a missing asset is only logged.
     */
    private void addAditionalPage(Document document) throws DocumentException, IOException {
        // La segunda pagina del documento PDF

        Paragraph final_txt = new Paragraph();
        final_txt.add(new Paragraph(AppUtils.PDFUtil.JUG_PARAG_01, small10Bold));
        final_txt.add(JustifyParagraph(AppUtils.PDFUtil.JUG_PARAG_01_1, small10Normal));
        addEmptyLine(final_txt,1);
        final_txt.add(JustifyParagraph(AppUtils.PDFUtil.JUG_PARAG_01_2, small10Normal));
        addEmptyLine(final_txt,1);
        final_txt.add(JustifyParagraph(AppUtils.PDFUtil.JUG_PARAG_01_3, small10Normal));
        addEmptyLine(final_txt,1);
        final_txt.add(JustifyParagraph(AppUtils.PDFUtil.JUG_PARAG_01_4, small10Normal));
        addEmptyLine(final_txt,1);
        final_txt.add(JustifyParagraph(AppUtils.PDFUtil.JUG_PARAG_01_5, small10Normal));
        addEmptyLine(final_txt,1);
        document.add(final_txt);

        Paragraph final_txt2 = new Paragraph();
        final_txt2.add(new Paragraph(AppUtils.PDFUtil.JUG_PARAG_02, small10Bold));
        final_txt2.add(JustifyParagraph(AppUtils.PDFUtil.JUG_PARAG_02_1, small10Normal));
        addEmptyLine(final_txt2,1);
        document.add(final_txt2);

        Paragraph final_txt3 = new Paragraph();
        final_txt3.add(new Paragraph(AppUtils.PDFUtil.JUG_PARAG_03, small10Bold));
        final_txt3.add(JustifyParagraph(AppUtils.PDFUtil.JUG_PARAG_03_1, small10Normal));
        addEmptyLine(final_txt3,1);
        document.add(final_txt3);

        Paragraph final_txt4 = new Paragraph();
        final_txt4.add(new Paragraph(AppUtils.PDFUtil.JUG_PARAG_04, small10Bold));
        final_txt4.add(JustifyParagraph(AppUtils.PDFUtil.JUG_PARAG_04_1, small10Normal));
        addEmptyLine(final_txt4,1);
        document.add(final_txt4);

        Paragraph final_txt5 = new Paragraph();
        final_txt5.add(new Paragraph(AppUtils.PDFUtil.JUG_PARAG_05, small10Bold));
        final_txt5.add(JustifyParagraph(AppUtils.PDFUtil.JUG_PARAG_05_1, small10Normal));
        addEmptyLine(final_txt5,1);
        document.add(final_txt5);

        try {
            InputStream logo = myContext.getAssets().open("logo_j_jugarbien.png");
            Bitmap bm = BitmapFactory.decodeStream(logo);
            logo.close();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image img = Image.getInstance(stream.toByteArray());
            // Drawn unscaled at an absolute position near the bottom of the page, independent of
            // how far the text reaches.
            img.setAbsolutePosition(60, 50);
            document.add(img);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the text in a paragraph in the given font and sets justified alignment.
     */
    private Paragraph JustifyParagraph(String str, Font font) {

        Paragraph parr = new Paragraph(str, font);
        parr.setAlignment(Element.ALIGN_JUSTIFIED);

        return parr;
    }

    /**
     * Builds the third page: five sections of bold heading and justified body, then a closing bold
     * line from JUG_PARAG_08 and the same bottom logo as page two.
     */
    private void addPrivacyPolicyPage(Document document) throws DocumentException, IOException {

        Paragraph final_txt6 = new Paragraph();
        final_txt6.add(new Paragraph(AppUtils.PDFUtil.JUG_PARAG_06, small10Bold));
        final_txt6.add(JustifyParagraph(AppUtils.PDFUtil.JUG_PARAG_06_1, small10Normal));
        addEmptyLine(final_txt6,1);
        document.add(final_txt6);

        Paragraph final_txtp3_0 = new Paragraph();
        final_txtp3_0.add(new Paragraph(AppUtils.PDFUtil.JUG_PARAG_P3_00, small10Bold));
        final_txtp3_0.add(JustifyParagraph(AppUtils.PDFUtil.JUG_PARAG_P3_01, small10Normal));
        addEmptyLine(final_txtp3_0,1);
        document.add(final_txtp3_0);

        Paragraph final_txtp3_1 = new Paragraph();
        final_txtp3_1.add(new Paragraph(AppUtils.PDFUtil.JUG_PARAG_P3_02, small10Bold));
        final_txtp3_1.add(JustifyParagraph(AppUtils.PDFUtil.JUG_PARAG_P3_03, small10Normal));
        addEmptyLine(final_txtp3_1,1);
        document.add(final_txtp3_1);

        Paragraph final_txt8 = new Paragraph();
        final_txt8.add(new Paragraph(AppUtils.PDFUtil.JUG_PARAG_P3_04, small10Bold));
        final_txt8.add(JustifyParagraph(AppUtils.PDFUtil.JUG_PARAG_P3_05, small10Normal));
        // Sets justified alignment on the outer paragraph too, although its body paragraph is
        // already justified by JustifyParagraph.
        final_txt8.setAlignment(Element.ALIGN_JUSTIFIED);
        addEmptyLine(final_txt8,1);
        document.add(final_txt8);

        Paragraph final_txt9 = new Paragraph();
        final_txt9.add(new Paragraph(AppUtils.PDFUtil.JUG_PARAG_P3_06, small10Bold));
        final_txt9.add(JustifyParagraph(AppUtils.PDFUtil.JUG_PARAG_P3_07, small10Normal));
        final_txt9.setAlignment(Element.ALIGN_JUSTIFIED);
        addEmptyLine(final_txt9,1);
        document.add(final_txt9);

        Paragraph final_txt12 = new Paragraph();
        final_txt12.add(new Paragraph(AppUtils.PDFUtil.JUG_PARAG_08, small10Bold));
        document.add(final_txt12);

        try {
            InputStream logo = myContext.getAssets().open("logo_j_jugarbien.png");
            Bitmap bm = BitmapFactory.decodeStream(logo);
            logo.close();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image img = Image.getInstance(stream.toByteArray());
            img.setAbsolutePosition(60, 50);
            document.add(img);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Adds the P3_06/P3_07 section, the closing JUG_PARAG_08 line and the bottom logo, the same
     * last part as addPrivacyPolicyPage without its earlier sections; GeneratePDF does not call
     * it.
     */
    private void addPrivacyPolicyPage2(Document document) throws DocumentException, IOException {

        Paragraph final_txt9 = new Paragraph();
        final_txt9.add(new Paragraph(AppUtils.PDFUtil.JUG_PARAG_P3_06, small10Bold));
        final_txt9.add(JustifyParagraph(AppUtils.PDFUtil.JUG_PARAG_P3_07, small10Normal));
        final_txt9.setAlignment(Element.ALIGN_JUSTIFIED);
        addEmptyLine(final_txt9,1);
        document.add(final_txt9);

        Paragraph final_txt12 = new Paragraph();
        final_txt12.add(new Paragraph(AppUtils.PDFUtil.JUG_PARAG_08, small10Bold));
        document.add(final_txt12);

        try {
            InputStream logo = myContext.getAssets().open("logo_j_jugarbien.png");
            Bitmap bm = BitmapFactory.decodeStream(logo);
            logo.close();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
            Image img = Image.getInstance(stream.toByteArray());
            img.setAbsolutePosition(60, 50);
            document.add(img);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
