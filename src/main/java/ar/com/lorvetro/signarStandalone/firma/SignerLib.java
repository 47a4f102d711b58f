/*
 * Signs each document listed by Principal, either as a PDF signature embedded in the file or as a
 * separate detached signature file, and writes the results into a destination folder.
 * firmarConCertificado is the entry point: cargarDatosGenerales loads the reason, the folder and
 * the document list, the certificate goes into the static cert field, and firmar walks the
 * documents, publishing progress through WorkerFirmado and setting each EstadoDoc. PDFs go to
 * signPdf, which opens an append-mode stamper, may stamp form text via completarActa, builds the
 * visible appearance through drawSignature and addImage, then hashes the byte range with SHA-256
 * and embeds a detached PKCS#7. Fields such as razon, carpetaDestino, configPDF and imageConfig
 * are set by earlier steps and read by later ones, so the call order matters.
 */
package ar.com.lorvetro.signarStandalone.firma;

import ar.com.gs.controladores.CertController;
import ar.com.gs.entidades.Certificado;
import ar.com.lorvetro.signarStandalone.entidades.ConfigFirmaPDF;
import ar.com.lorvetro.signarStandalone.entidades.Documento;
import ar.com.lorvetro.signarStandalone.entidades.EstadoDoc;
import ar.com.lorvetro.signarStandalone.entidades.ImageConfig;
import ar.com.lorvetro.signarStandalone.entidades.ImagePosition;
import ar.com.lorvetro.signarStandalone.runnable.AppMainStandalone;
import ar.com.lorvetro.signarStandalone.utils.ConfigProperties;
import ar.com.lorvetro.signarStandalone.vistas.Consola;
import ar.com.lorvetro.signarStandalone.vistas.controllers.OpcionesFirmaController;
import ar.com.lorvetro.signarestandalone.controladores.ConfigFirmaController;
import ar.com.lorvetro.signarestandalone.controladores.EsquemaController;
import ar.com.lorvetro.signarestandalone.controladores.Principal;
import ar.com.lorvetro.signarestandalone.controladores.WorkerFirmado;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.exceptions.InvalidPdfException;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPKCS7;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfTemplate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

/**
 * Per-run values live in instance fields: cargarDatosGenerales and signPdf fill them, and the
 * drawing helpers read them, so they reflect the most recent run.
 */
public class SignerLib {
	private List<Documento> documentos;
	private String razon;
	/**
	 * Signature boxes per row on the appended signatures sheet; with 1, each signature takes a
	 * full-width row.
	 */
	private int NUMER_ALLOWED_FIRMS_FOR_ROW = 1;
	/**
	 * Gaps in PDF points between boxes on the sheet: PADDING_X between columns, PADDING_Y between
	 * rows.
	 */
	private float PADDING_X = 3f;
	private float PADDING_Y = 3f;
	/**
	 * Distance from the edges of the signatures sheet; also where the header table is drawn.
	 */
	private float MARGIN = 10f;
	/**
	 * Height in points of each signature box on the sheet.
	 */
	private float ROW_HEIGHT = 48f;
	/**
	 * Height reserved at the top of the sheet for the "Firmas del Documento" header cell.
	 */
	private float TITLE_HEIGHT = 20f;
	
	/**
	 * Static, so every instance shares the certificate set by the last call; signFile and signPdf
	 * read the key and chain from it.
	 */
	public static Certificado cert;
	private Principal principal;
	/**
	 * JCA provider name of the selected token; signFile resolves it with Security.getProvider.
	 */
	private String providerToken;
	private WorkerFirmado wFirmado = WorkerFirmado.getInstance();
	private ConfigFirmaPDF configPDF;
	private ConfigFirmaController configFirmaController;
	private String carpetaDestino;
	/**
	 * Loaded only in drawSignature for the existing-page mode outside the schema flow; while null,
	 * shouldAddImage returns false.
	 */
	private ImageConfig imageConfig;

	public SignerLib() {
		principal = Principal.getInstance();
		configFirmaController = ConfigFirmaController.getInstance();
	}
	
	/**
	 * Returns the result of firmar, or -1 when loading data or signing throws. The return inside
	 * finally means every exception ends as a shown message and a return value and never reaches
	 * the caller, despite the throws clause.
	 */
	public int firmarConCertificado(Certificado certificado) throws Exception {
	    int r = 0;
		try {
			// Must run first: it fills razon, carpetaDestino and documentos, which firmar and the
			// sign methods read.
			cargarDatosGenerales();
			cert = certificado;
			providerToken = principal.getProviderDeTokenSeleccionado();			
			r = firmar();
		} catch(Exception ex) {
			ex.printStackTrace();
			mostrarMensaje(ex.getMessage(), "error");
			r = -1;	
		} finally {
			return r;
		}
	}
	
	/**
	 * In the schema flow the reason comes from the signing configuration and output goes to the
	 * system temporary folder. Otherwise the reason comes from the frame's text field, and the
	 * folder chosen there must be a directory.
	 */
	private void cargarDatosGenerales() throws Exception {
		if(Principal.EJECUTA_ESQUEMA) {
			razon = configFirmaController.getConfigFirma().getRazon();
			
			// carpeta destino
			// la leo a la carpeta temporal porque aca no tomo en cuenta si fue seleccionado por el 
			// usario.
			carpetaDestino = System.getProperty("java.io.tmpdir");
			
			// When CertController.SO equals 1, the last character of the temporary folder path is
			// dropped before use.
			if (CertController.SO == 1) {
				carpetaDestino = carpetaDestino.substring(0, carpetaDestino.length() - 1);
			}
			
		} else {
			// When the field still holds the Consola.razonMessage placeholder, nothing was typed,
			// so the reason becomes empty.
			razon =  Consola.razonMessage.equals(principal.getFrame().getRazonText()) ? "" : principal.getFrame().getRazonText();
			
			// Throws before any document is touched; firmarConCertificado turns this into an error
			// message and -1.
			if (!principal.getFrame().carpetaDestino.isDirectory()) {
				
				throw new Exception("la ruta de destino no es una carpeta valida.");
			} else {
				
				carpetaDestino = principal.getFrame().carpetaDestino.getAbsolutePath();
			}
		}
		
		// documentos a firmar
		documentos = principal.getDocumentos();
		
		System.out.println(razon);
	}
	
	/**
	 * The return value is the result of the last document processed; each document's own outcome
	 * is kept in its EstadoDoc. A throw from signFile leaves the loop at once.
	 */
	private int firmar() throws Exception {
		EsquemaController esquemaCont = EsquemaController.getInstance();
		int r = 0;
		String texto = "";
		int cantidad = 0;
		
		for (Documento doc : documentos) {
			r = 0;
			doc.setEstado(EstadoDoc.FIRMANDO);
			
			// Derivables are computed per document. A schema "reason" built from this document's
			// additional field values replaces razon for this document and the later ones.
			esquemaCont.calcularDerivables(doc);
			
			if (esquemaCont.derivablesContiene("reason")) {
				String key = esquemaCont.getDerivable("reason");
				razon = esquemaCont.parseDerivable(key, doc.getAdditionalFieldValues());
			}
			
			// Listeners are notified before and after each signing, so they see FIRMANDO and then
			// the final state.
			wFirmado.publicarFirmando(doc.getId());
			if (doc.getTipoFirma() == Documento.FIRMA_PDF) {
				r = signPdf(doc);
			} else {
				r = signFile(doc);
			}
			
			// signPdf reports failure as -1, while signFile either returns 0 or throws.
			if (r == 0) {
				cantidad++;
				texto += doc.getFullSignedFilePath() + "\n";
				doc.setEstado(EstadoDoc.FIRMADO);
				
				doc.imprimirPorConsola();
				
				
			} else {
				doc.setEstado(EstadoDoc.INVALIDO);
				
			}
			wFirmado.publicarFirmado(doc.getId());
			
		}
		
		// With two successes the text reads "Se firmaron 2 archivos:" followed by both signed
		// paths, one per line.
		texto = "Se firmaron " + cantidad + " archivos:\n" + texto;
		System.out.println(texto);
		return r;
	}

	/**
	 * Creates a separate signature file through RelativeDetachedSignature, using the certificate,
	 * private key and token provider. It returns 0 on success. Errors are rethrown as generic
	 * messages, and a FileNotFoundException is reported as a save error.
	 */
	private int signFile(Documento doc) throws Exception	{
		try {		
			RelativeDetachedSignature signature = new RelativeDetachedSignature();
	
			doc.setearCarpetaDestino(carpetaDestino);
			signature.setToSignFilePath(doc.getFullFilePath());
			signature.setSignedFilePath(doc.getFullSignedFilePath());
			signature.setCertificate(cert.getCert());
			signature.setPrivateKey(cert.getKey());
			signature.setProvider(Security.getProvider(providerToken));
			signature.create();
			
		} catch(FileNotFoundException e) {
			e.getMessage();
			e.printStackTrace();
			throw new Exception("Ocurrió un error guardando el archivo de firma.");
			
		} catch(Exception ex) {
			
			ex.printStackTrace();
			
			throw new Exception("Ocurrió un error firmando el archivo.");
			
		}
		
		return 0;
	}
	
	
	/**
	 * Returns 0 on success and -1 on any error after showing the message. For a password-protected
	 * PDF it marks the document invalid through Principal and shows no message.
	 */
	private int signPdf(Documento doc) throws Exception {
		
		try {
			configPDF = ConfigFirmaPDF.getInstance();
			
            // Lets iText open PDFs that carry owner-password permission restrictions.
            PdfReader.unethicalreading = true;
			PdfReader reader = new PdfReader(doc.getFullFilePath());		
			
	    	doc.setearCarpetaDestino(carpetaDestino, configPDF.isAgregarSufijoArchivoFirmado());
	    	
	    	try {
				// creando el stamper de firma
		        FileOutputStream fout = new FileOutputStream(doc.getFullSignedFilePath());
		        // With append set to true the signature is added as an incremental update, so
		        // earlier signatures in the PDF stay intact. The '\0' keeps the reader's PDF
		        // version, and null means no temporary file.
		        PdfStamper stp = PdfStamper.createSignature(reader, fout, '\0', null, true);
		        
		        // Form text is stamped before the hash is taken, so it falls inside the signed
		        // byte range.
		        if (Principal.EJECUTA_ESQUEMA) {
		        	String tipoActa = EsquemaController.getInstance().tryGetTipoActa();
		        	if (tipoActa != null) {
			        	completarActa(reader, stp, tipoActa);
		        	}
		        }
		        
		        PdfSignatureAppearance sap = stp.getSignatureAppearance();
		        Map<String, String> moreInfo;
		        // Keeps the original Info entries and adds the tool name and version.
		        // drawSignature reads this same map back from the stamper to find the
		        // signatures-sheet counter.
		        if (reader.getInfo() != null) {
		        	moreInfo = reader.getInfo();
		        } else {
		        	moreInfo = new HashMap<>();
		        }
		        moreInfo.put("SigningToolName", "SignarStandalone");
		        moreInfo.put("SigningToolVersion", AppMainStandalone.VERSION_NUMBER);
		        
		        stp.setMoreInfo(moreInfo);
		        
				/***************
		    	 * obtengo el nombre cn o common name
		    	 */
				
				X500Name x500name = new JcaX509CertificateHolder(cert.getCert()).getSubject();
				// Takes the first CN of the subject. Indexing [0] throws when the certificate has
				// no CN, which ends in the generic catch with -1.
				RDN cn = x500name.getRDNs(BCStyle.CN)[0];		
				String cnString;
				
				if (cn.getFirst().getValue() != null) {
					cnString = IETFUtils.valueToString(cn.getFirst().getValue());
					EsquemaController.getInstance().setDn(cnString);
				}
				
				if (razon != null) {
		    		if (cn.getFirst().getValue() != null) {
	    				cnString = IETFUtils.valueToString(cn.getFirst().getValue());
		    			// Reserved words inside the reason are replaced using the signer's CN.
		    			razon = configFirmaController.replaceReservedWords(razon, cnString);
		    		}
		    	}
		    	
				// Gives the appearance the key and chain; the signature dictionary written to the
				// file is the one set through setCryptoDictionary below.
				if (cert.getKey() != null) {
		    		sap.setCrypto(cert.getKey(), cert.getCertificateChain(), null,
					    			PdfSignatureAppearance.SELF_SIGNED);
		    	}
		       
		        // In invisible mode no rectangle is ever set, so the signature has no visible box.
		        if (configPDF.getModoFirmado() != ConfigFirmaPDF.MODO_INVISIBLE) {
		        	drawSignature(stp, sap, reader, cert.getCertificateChain(), doc);
		        }
		        		        	
		    	
		    	// Declares a detached PKCS#7 signature under the Adobe.PPKLite filter; the
		    	// signature bytes arrive later through the CONTENTS placeholder.
		    	PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, new PdfName("adbe.pkcs7.detached"));
		    	dic.setReason(razon);
		        dic.setLocation(sap.getLocation());
		        dic.setContact(sap.getContact());
		        // Read before the setSignDate call below, so the dictionary holds the appearance's
		        // date at this moment, not the calendar created next.
		        dic.setDate(new PdfDate(sap.getSignDate()));
		        sap.setCryptoDictionary(dic);
		        
		        
		        // establece la fecha de la firma.
		        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		        sap.setSignDate(calendar);
		        
		        // Bytes reserved for the encoded PKCS#7 signature.
		        int contentEstimated = 15000;
		        
		        HashMap<PdfName, Integer> exc = new HashMap<PdfName, Integer>();
		        
		        // The placeholder is written as hex, two characters per byte plus the two angle
		        // brackets, so 15000 bytes reserve 15000 * 2 + 2 = 30002 characters.
		        exc.put(PdfName.CONTENTS, new Integer(contentEstimated * 2 + 2));
		        
		        // Writes the document with a gap for CONTENTS and fixes the byte range;
		        // getRangeStream then returns every byte except that gap.
		        sap.preClose(exc);
		        
		        InputStream data = sap.getRangeStream();
		        
		        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		        
		        byte buf[] = new byte[8192];
		        int n;
		        
		        // Digests the signed ranges in 8 KB chunks until the stream is exhausted.
		        while ((n = data.read(buf)) > 0) {
		            messageDigest.update(buf, 0, n);
		        }
		        
		        byte hash[] = messageDigest.digest();
		        Calendar cal = Calendar.getInstance();
		        
		        // No CRLs and no external digest; the hash algorithm name is taken from the
		        // SHA-256 digest used above.
		        PdfPKCS7 sgn = new PdfPKCS7(cert.getKey(), cert.getCertificateChain(), null, 
		                                    messageDigest.getAlgorithm(), null, false);      
		        
		        // The authenticated attributes embed the document hash and the signing time cal;
		        // feeding them to update makes the private key sign those bytes.
		        byte sh[] = sgn.getAuthenticatedAttributeBytes(hash, cal, null);
		        sgn.update(sh, 0, sh.length);
		        
		        // No timestamp and no OCSP response are embedded.
		        byte[] encodedSig = sgn.getEncodedPKCS7(hash, cal, null, null);
		        
		        // An encoded signature larger than the 15000 reserved bytes cannot fit into the
		        // placeholder.
		        if (contentEstimated < encodedSig.length) {
		            throw new DocumentException("Not enough space.");
		        }
		        
		        // The zero padding fills the rest of the reserved space, so CONTENTS matches the
		        // reserved length exactly.
		        byte[] paddeSig = new byte[contentEstimated];		        
		        System.arraycopy(encodedSig, 0, paddeSig, 0, encodedSig.length);
		        PdfDictionary dic2 = new PdfDictionary();
		        dic2.put(PdfName.CONTENTS, new PdfString(paddeSig).setHexWriting(true));

		        sap.close(dic2);
	    	
			} catch (BadPasswordException ex) {
				
				// Catches only exceptions from the inner block; the outer catches handle
				// everything else, including a failure to open the PDF.
				principal.documentoInvalido(doc);
				return -1;
			}
		
		} catch(InvalidPdfException e) {
			e.printStackTrace();
			mostrarMensaje(e.getMessage(), "error");
			
			return -1;
		} catch(Exception ex) {
			ex.printStackTrace();
			mostrarMensaje(ex.getMessage(), "error");
			
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Stamps form values as text on page 1 at fixed positions chosen by tipoActa; an unknown type
	 * writes nothing. Font and I/O errors are printed and ignored, so signing goes on without the
	 * text.
	 */
	private void completarActa(PdfReader reader, PdfStamper stamper, String tipoActa) {
		try {
			// Standard Helvetica in Cp1252 encoding, not embedded.
			BaseFont baseFont = BaseFont.createFont("Helvetica", BaseFont.CP1252, false);

			PdfContentByte pageContentByte = stamper.getOverContent(1);
			HashMap<String, String> values = configFirmaController.getFormValues();
			
			// Coordinates are PDF points from the lower-left corner of page 1, with two name and
			// number pairs per case. For example, altaCert writes nombre_or at (213, 729) and
			// nombre_suscriptor 32 points lower at (125, 697).
			switch(tipoActa) {
			case "altaCert":
				pageContentByte.beginText();
				pageContentByte.setFontAndSize(baseFont, 10);
				
				//1er casillero
				pageContentByte.setTextMatrix(213, 729);
				pageContentByte.showText(values.get("nombre_or"));
				pageContentByte.setTextMatrix(414, 729);
				pageContentByte.showText(values.get("cuil_or"));
				
				//2do casillero
				pageContentByte.setTextMatrix(125, 697);
				pageContentByte.showText(values.get("nombre_suscriptor"));
				pageContentByte.setTextMatrix(333, 697);
				pageContentByte.showText(values.get("cuil_suscriptor"));
				
				pageContentByte.endText();
				
				break;
				
			case "bajaOr":
				pageContentByte.beginText();
				pageContentByte.setFontAndSize(baseFont, 10);
				
				//1er casillero
				pageContentByte.setTextMatrix(212, 729);
				pageContentByte.showText(values.get("nombre_habilitador"));
				pageContentByte.setTextMatrix(390, 729);
				pageContentByte.showText(values.get("cuil_habilitador"));
				
				//2do casillero
				pageContentByte.setTextMatrix(211, 713);
				pageContentByte.showText(values.get("nombre_or"));
				pageContentByte.setTextMatrix(411, 713);
				pageContentByte.showText(values.get("cuil_or"));
				
				pageContentByte.endText();
				
				break;
				
			case "altaOr":
				pageContentByte.beginText();
				pageContentByte.setFontAndSize(baseFont, 10);
				
				//1er casillero
				pageContentByte.setTextMatrix(212, 729);
				pageContentByte.showText(values.get("nombre_habilitador"));
				pageContentByte.setTextMatrix(405, 729);
				pageContentByte.showText(values.get("cuil_habilitador"));
				
				//2do casillero
				pageContentByte.setTextMatrix(209, 713);
				pageContentByte.showText(values.get("nombre_or"));
				pageContentByte.setTextMatrix(419, 713);
				pageContentByte.showText(values.get("cuil_or"));
				
				pageContentByte.endText();
				
				break;
			}
			
	        
		} catch(DocumentException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * tipo is not read; the message goes to the console and to the frame.
	 */
	private void mostrarMensaje(String mensaje, String tipo) {
		System.out.println(mensaje);
		principal.getFrame().informarFallo(mensaje);
	}
	
	/**
	 * Builds the visible appearance and its rectangle. In the new-sheet mode, boxes are stacked on
	 * an appended A4 page whose signature count is kept in the PDF Info. In the other modes, one
	 * box goes on a chosen page, placed by explicit coordinates, a schema derivable or one of six
	 * preset spots. Any error becomes a generic exception.
	 */
	private void drawSignature(PdfStamper stp,
			PdfSignatureAppearance sap,
			PdfReader reader,
			Certificate[] certChain,
			Documento doc) throws Exception {
		
		Rectangle rec_sing = null;
        int pages = reader.getNumberOfPages();
        // The default target is the last page.
        int selectedPage = pages;
        
        String selectedFont = "Helvetica";
        
        // Any configured font other than Courier or Helvetica falls back to Times; a null font
        // keeps Helvetica.
        if (configPDF.getFont() != null) {
        	if (configPDF.getFont().equals("Courier")) {
        		selectedFont = "Courier";
        	} else if (configPDF.getFont().equals("Helvetica")) {
        		selectedFont = "Helvetica";
        	} else {
        		selectedFont = "Times";
        	}
        }
        
        Font font = FontFactory.getFont(selectedFont);
        int selectedFontSize = configPDF.getFontSize();
        // Sizes outside 4 to 16 keep the FontFactory default size.
        if (selectedFontSize >= 4 && selectedFontSize <= 16) {
        	font.setSize(selectedFontSize);
        }
        
        try{
        	String signatureText = "";
        	
	        if (configPDF.getModoFirmado() == ConfigFirmaPDF.MODO_HOJA_NUEVA) {
	        	Map<String, String> moreInfo = stp.getMoreInfo();
	        					        	
	        	// The count lives in the Info dictionary under this key, written by an earlier
	        	// signing of the same file; if the key is absent, no signatures sheet exists yet.
	        	boolean existeHojaDeFirma = (moreInfo.get("hoja-de-firmas_cantidad-de-firmas") != null);
	        	int cantFirmasEnHojaDeFirma;
	        	
	        	if (existeHojaDeFirma) {
	        		cantFirmasEnHojaDeFirma = Integer.parseInt(moreInfo.get("hoja-de-firmas_cantidad-de-firmas"));
	        	} else {
	        		cantFirmasEnHojaDeFirma = 0;
	        	}
	        				
		        float page_height = PageSize.A4.getHeight();
				
				//constantes
				float size_width = (PageSize.A4.getWidth() - MARGIN*2 - PADDING_X * (NUMER_ALLOWED_FIRMS_FOR_ROW - 1)) / NUMER_ALLOWED_FIRMS_FOR_ROW;	
				// A4 height 842 gives 842 - 10 - 20 = 812, the top of the first box just below the
				// header.
				float const_height = page_height - MARGIN - TITLE_HEIGHT;
				int rows = cantFirmasEnHojaDeFirma / (NUMER_ALLOWED_FIRMS_FOR_ROW);  // fila de la firma
	    		// Example: the third signature (count 2) with one per row lands in row 2, column
	    		// 0, so the box spans x 10 to 585 and y from 812 - 6 - 96 = 710 down to 662.
	    		int column = cantFirmasEnHojaDeFirma % (NUMER_ALLOWED_FIRMS_FOR_ROW);
	    		
	    		//medidads del rectangulo
	    		rec_sing = new Rectangle(MARGIN + column * PADDING_X + size_width * column, //x1
	    								const_height - PADDING_Y * rows - (ROW_HEIGHT * rows), //y1
	    								MARGIN + column * PADDING_X + size_width * column + size_width, //x2
	    								const_height - PADDING_Y * rows - (ROW_HEIGHT * (rows+1))); //y2
	    		
	    		rec_sing.setBorder(Rectangle.BOX);
	    		rec_sing.setBorderWidth(2f);
	    		rec_sing.setBorderColor(BaseColor.BLUE);
	    		rec_sing.setBackgroundColor(BaseColor.YELLOW);
	    						
				sap.setAcro6Layers(true);					
				sap.setReason(razon);
		        sap.setLocation("Santa Fe - Argentina");
		        sap.setContact("Empresa Ejemplo - Servicios TI");
		        
		        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
				sap.setSignDate(calendar);
				
				// Subject fields of the end-entity certificate, the first in the chain.
				PdfPKCS7.X509Name certData = PdfPKCS7.getSubjectFields((X509Certificate) certChain[0]);
				
				String identidad = (certData.getField("CN") != null) ? certData.getField("CN") : "";
				String cargo = (certData.getField("T") != null) ? certData.getField("T") : "";
				String email = (certData.getField("E") != null) ? certData.getField("E") : "";
				String serie = (certData.getField("SERIALNUMBER") != null) ? " - " + certData.getField("SERIALNUMBER") : "";
				
				// The text starts with the 1-based signature number, e.g. "3 - " followed by the
				// CN and, if present, " - " and the serial number.
				String row = (cantFirmasEnHojaDeFirma + 1) + " - " + identidad + serie;
				
				row += "   " + cargo + "\n";
				//area
				if (razon != null && !razon.equals("")) {
					row += razon + "\n";
				}
				
				// Each OU value becomes its own indented line.
				ArrayList<?> arrayList = certData.getFieldArray("OU");
				if (arrayList == null) {
					row += "";
				}
				if (arrayList != null) {
					for (Iterator<?> it = arrayList.iterator(); it.hasNext(); ) {
			    		String ou = (String)it.next();
			    		row += "   " + ou + "\n";
					}
			    }
				//email
				row += "   " + email + "\n";
				
				sap.setLayer2Text(row);
				
				// On the first signature, a blank A4 page is appended after the last page and the
				// header table is drawn at its top; pages and selectedPage then point to the new
				// page.
				if (!existeHojaDeFirma) {						
		    		stp.insertPage(pages+1, PageSize.A4);
		    		PdfContentByte over = stp.getOverContent(1);
		    		sap.setLayer2Font(font);
		            
		            over = stp.getOverContent(pages+1);
	
		    		// encabezados tabla
		    		PdfPTable table = new PdfPTable(1);
		    		table.setWidthPercentage(100f);
		    		table.setTotalWidth((PageSize.A4.getWidth() - 20)); //-20 para que al imprimir se tenga ese margen.
		    		table.setHeaderRows(1);
		    		table.getDefaultCell().setBorder(Rectangle.BOX);
		    		table.getDefaultCell().setBorderWidth(2f);
		    		table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
	
		    		PdfPCell cell_header = new PdfPCell();
	
		    		cell_header.setBorder(Rectangle.TOP);
		    		cell_header.setFixedHeight(TITLE_HEIGHT);
		    		cell_header.setVerticalAlignment(Element.ALIGN_MIDDLE);
		    		cell_header.setHorizontalAlignment(Element.ALIGN_CENTER);
	
		    		Paragraph paragraph = new Paragraph();
		    		paragraph.setFont(font);
		    		paragraph.add("Firmas del Documento");
		    		paragraph.setAlignment(Element.ALIGN_MIDDLE);
	
		    		cell_header.addElement(paragraph);
		    		table.addCell(cell_header);
	
		    		// Draws all rows with the table's top-left corner at (10, 842 - 10 = 832).
		    		table.writeSelectedRows(0, -1, MARGIN, page_height - MARGIN, over);
			        
			        pages++;
			        selectedPage++;
				} else {
					// The 16th signature shows a pointer to the signatures panel instead of the
					// signer's data.
					if (cantFirmasEnHojaDeFirma + 1 == 16) {
			        	row = "El resto de firmas se puede ver en la pestaña de firmas";
		        		sap.setLayer2Text(row);
			        }
				}
				
				cantFirmasEnHojaDeFirma++;
				moreInfo.put("hoja-de-firmas_cantidad-de-firmas", String.valueOf(cantFirmasEnHojaDeFirma));
				stp.setMoreInfo(moreInfo);
				
				// The sheet is taken to be the last page, which pages holds in both branches.
				if (cantFirmasEnHojaDeFirma <= 16) {
		            sap.setVisibleSignature(rec_sing, pages, null);
				}
				
	        }else {
	        	// Image settings are read from the options dialog only in the existing-page mode
	        	// outside the schema flow; otherwise imageConfig keeps any earlier value.
	        	if (!Principal.EJECUTA_ESQUEMA && configPDF.getModoFirmado() == ConfigFirmaPDF.MODO_HOJA_EXISTENTE) {
		        	imageConfig = OpcionesFirmaController.getInstance().getImageConfig();
		        }
	        	
	        	sap.setAcro6Layers(true);
				
				PdfPKCS7.X509Name certData = PdfPKCS7.getSubjectFields((X509Certificate) certChain[0]);
				
				// -1 selects the last page, and page numbers beyond the end are clamped to the
				// last page.
				selectedPage = (configPDF.getHojaAfirmar() == -1) ? pages : configPDF.getHojaAfirmar();
				
				if (selectedPage > pages) {
					selectedPage = pages;
				}
				
				Rectangle pageSize = reader.getPageSize(selectedPage);
				
				float height = pageSize.getHeight();
				float width = pageSize.getWidth();
				
				// dimensiones del box
				float signatureHeight = 35f;
		    	float signatureWidth = 200f;
		    	
		    	// The box grows to fit an image: 125 points high when overlaid, 160 when the image
		    	// and text are stacked.
		    	if (shouldAddImage()) {
		    		if (imageConfig.getPosition() ==  ImagePosition.Superpuesta) {
		    			signatureHeight = 125f;
		    		} else {
		    			signatureHeight = 160f;	
		    		}
		    	}
		    	
		    	// Fonts from 11 to 16 set the box to 250 × 75, overriding any image height chosen
		    	// above.
		    	if (selectedFontSize > 10 && selectedFontSize <= 16) {
		    		signatureHeight = 75f;
		    		signatureWidth = 250f;
		    	}
	
				// posicion de la firma
				int marginHor = configPDF.getMarginHor();
				int marginVer = configPDF.getMarginVer();
				
				// Margins are percentages of the page: 5% of an 842-point height is 42.1 points.
				float marginY = (height * marginVer) / 100;
				float marginX = (width * marginHor) / 100;
				
				int ubicacion = configPDF.getUbicacionFirma();
				
				// Explicit coordinates win, then a schema "coordinates" derivable, then the preset
				// location.
				if (configPDF.getCoordenadas() != null) {  // prioridad de coordenadas seleccionadas
					int[] coords = configPDF.getCoordenadas();
					rec_sing = new Rectangle(coords[0], coords[1], coords[2], coords[3]);
				} else if (EsquemaController.getInstance().derivablesContiene("coordinates")) {  // si hay derivable de coordinates
					// la idea es que si hay. se tome esa.
					String coordsKey = EsquemaController.getInstance().getDerivable("coordinates");
				
					String finalCoords = EsquemaController.getInstance().parseDerivable(coordsKey, doc.getAdditionalFieldValues());
				
					// The derivable must look like a bracketed list such as "[10,20,210,55]": the
					// first and last characters are stripped and the values parsed as llx, lly,
					// urx, ury. Spaces around a value make parseInt throw.
					finalCoords = finalCoords.substring(1, finalCoords.length() - 1);
					int[] coords = Arrays.stream(finalCoords.split(",")).mapToInt(Integer::parseInt).toArray();
					rec_sing = new Rectangle(coords[0], coords[1], coords[2], coords[3]);
				} else {
					// 0 to 2 are top left, centre and right; 3 to 5 are bottom left, centre and
					// right. Case 2 on a 595 × 842 page with 0% margins and a 200 × 35 box gives x
					// 395 to 595 and y 807 to 842. Any other value leaves rec_sing null.
					switch (ubicacion) {
					case 0:
						rec_sing = new Rectangle(0 + marginX, height - marginY - signatureHeight, 0 + marginX + signatureWidth, height - marginY);
						break;
					case 1:
						rec_sing = new Rectangle(width /2 - signatureWidth/2 , height - marginY - signatureHeight, width / 2 + signatureWidth/2, height - marginY);
						break;
					case 2:
						rec_sing = new Rectangle(width - marginX - signatureWidth, height - marginY - signatureHeight, width - marginX, height - marginY);
						break;
					case 3:
						rec_sing = new Rectangle(0 + marginX, 0 + marginY, 0 + marginX + signatureWidth, 0 + marginY + signatureHeight);
						break;
					case 4:
						rec_sing = new Rectangle(width /2 - signatureWidth/2 , 0 + marginY, width / 2 + signatureWidth/2, 0 + marginY + signatureHeight);
						break;
					case 5:
						rec_sing = new Rectangle(width - marginX - signatureWidth, 0 + marginY, width - marginX, 0 + marginY + signatureHeight);
						break;
			
					default:
						break;
					}
				}
				
				String row = null;
				// Spanish long date with the day, month name and year, joined by "de".
				SimpleDateFormat formateador = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", new Locale("ES"));
				String fecha = formateador.format(new Date());
				// Outside the schema flow, the layer text is "Firmado digitalmente por" plus the
				// CN, the reason and the date, and the signature reason takes this text without
				// the date. In the schema flow the text is just razon.
				if (!Principal.EJECUTA_ESQUEMA) {
					row = "Firmado digitalmente por " + certData.getField("CN") + "\n";
					//area
					if (razon != null && !razon.equals("")) {
						row += razon + "\n";
					}				
					
					sap.setReason(row);
					row += fecha;
					
					// addImage draws this text beside the image in the stacked layouts; in the
					// schema flow it stays empty.
					signatureText = row;
				} else {
					row = razon;
				}
				
				sap.setLayer2Font(font);
		    	sap.setLayer2Text(row);
	        }
	        
	        // On the signatures sheet only the first 16 signatures get a rectangle, set above.
	        if (configPDF.getModoFirmado() != ConfigFirmaPDF.MODO_HOJA_NUEVA)
	        	sap.setVisibleSignature(rec_sing, selectedPage, null);
        	
        	// Runs after the rectangle is set, so the image becomes part of the final appearance.
        	if (shouldAddImage()) {
        		addImage(sap, signatureText, font);
        	}
        }catch(Exception ex){
        	ex.printStackTrace();
			throw new Exception("Ocurrió un error firmando el archivo.");
        }
        
	}
	
	/**
	 * True only for an enabled image config with a non-empty original path.
	 */
	private boolean shouldAddImage() {
		if (imageConfig == null ||
				!imageConfig.isEnabled() ||
				imageConfig.getOriginalPath().isEmpty()) {
			return false;
		}
		return true;
	}
	
	/**
	 * For the overlaid position, the image becomes the appearance background, and -1 scales it to
	 * fit the box. For Arriba and Abajo, text and image are drawn into layer 2 of a 200 × 160
	 * area, with the text taking 80 points of height, or 50 when there is no reason. Errors are
	 * printed and the image is left out.
	 */
	private void addImage(PdfSignatureAppearance appearance, String signatureText, Font font) {
		Image image;
		// Loaded from the properties folder by its name, not from the original path that
		// shouldAddImage checks.
		String path = ConfigProperties.getDirectorioPropiedades() + File.separator + imageConfig.getName();
		try {
			image = Image.getInstance(path);
			if (imageConfig.getPosition() ==  ImagePosition.Superpuesta) {
				appearance.setImage(image);
				appearance.setImageScale(-1f);
				return;
			}
			
			float totalHeight = 160f;
			float totalWidth = 200f;
			float signatureHeight = 80f;
						
			//si no se pone razon, el texto ocupa menos espacio y la imagen dispone de mas.
			if (razon == null || razon.isEmpty()) {
				signatureHeight  = 50f;
			}
			
			PdfTemplate layer2 = appearance.getLayer(2);
			ColumnText columnText = new ColumnText(layer2);
			font.setSize(10f);
			Phrase phrase = new Phrase(signatureText, font);
			
			// Example: a 400 × 400 image fitted into 200 × 80 becomes 80 × 80, so imageMargin =
			// (200 - 80) / 2 = 60 centres it.
			image.scaleToFit(totalWidth, totalHeight - signatureHeight);
			float imageMargin = (totalWidth - image.getScaledWidth()) / 2;
			
			switch (imageConfig.getPosition()) {
			// Text goes in the lower band, from 0 to signatureHeight, and the image goes above it.
			case Arriba:
				columnText.setSimpleColumn(0, 0, totalWidth, signatureHeight);
				columnText.addElement(phrase);
				columnText.go();
		
				columnText.setSimpleColumn(0 + imageMargin, signatureHeight, totalWidth - imageMargin, totalHeight);
				columnText.addElement(image);
				columnText.go();
				break;
			case Abajo:
				
				// The image goes in the lower band, up to 160 - signatureHeight, and the text
				// fills the top band.
				columnText.setSimpleColumn(0 + imageMargin, 0, totalWidth, totalHeight - signatureHeight);
				columnText.addElement(image);
				columnText.go();

				columnText.setSimpleColumn(0, totalHeight - signatureHeight, totalWidth, totalHeight);
				columnText.addElement(phrase);
				columnText.go();			
				break;
			// Any other position falls back to the background image scaled to the box.
			default:
				appearance.setImage(image);
				appearance.setImageScale(-1f);
				break;
			}
			
		} catch (BadElementException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}
}
