/*
 * Wraps a document in a single HTML page for the pdf.js viewer. The document is rendered to PDF in
 * memory and the bytes are base64-encoded into a data URL. The viewer template is then copied to
 * the output with its placeholder line replaced by script assignments. writePdf feeds
 * writePdfBytes, which feeds writeViewerHtml, so a caller may start at any of the three stages
 * depending on what it already holds.
 */
package com.beldarex.doc;

import com.hg.util.HexUtil;
import com.hg.util.HgException;
import com.hg.util.Messages;
import com.hg.util.JsonUtil;
import com.hg.util.StringUtil;
import com.hg.util.SysMgr;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class PdfViewerWriter {
	public static void writePdf(OutputStream out,Document2 doc,Map options,String fileNameWp) throws Exception{
		ByteArrayOutputStream bout=new ByteArrayOutputStream();
		// Rendering is buffered fully in memory before encoding, so the whole PDF and then its
		// base64 form (about a third larger) are held at once.
		PdfExporter.renderPdf(doc,bout,new HashMap());
		writePdfBytes(out,bout.toByteArray(),options,fileNameWp);
	}
	public static void writePdfBytes(OutputStream out,byte[] pdfBytes,Map options,String fileNameWp) throws Exception{
		String pdfUrl = new StringBuffer("data:application/pdf;base64,").append(HexUtil.encodeBase64(pdfBytes)).toString();
		writeViewerHtml(out, pdfUrl, options,fileNameWp);
	}
	public static void writeViewerHtml(OutputStream out,String pdfUrl,Map options,String fileName)
			throws Exception {
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(out, "utf-8"));
		String s = SysMgr.getRealPath("${HOME}pdfjs/viewer.html");
		if (new File(s).exists()) {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(s), "utf-8"));
			String line;
			while ((line = br.readLine()) != null) {
				// Only a line exactly equal to the marker, with no surrounding whitespace, is
				// replaced; every other template line is copied unchanged.
				if (line.equals("/*XDOC Place Holder*/")) {
					pw.print("DEFAULT_URL = \"");
					pw.print(pdfUrl);
					pw.println("\";");
					// _printable and _saveable default to true; setting _view to true disables
					// both printing and saving whatever those two say.
					if (!StringUtil.getBoolean(options, "_printable", true) || StringUtil.getBoolean(options, "_view", false)) {
						pw.println("printable = false;");
					}
					if (!StringUtil.getBoolean(options, "_saveable", true) || StringUtil.getBoolean(options, "_view", false)) {
						pw.println("saveable = false;");
					}
					// String.valueOf turns a null name into the text null, so the default download
					// name then becomes null.pdf.
					pw.println(new StringBuffer("DEFAULT_FILE_NAME = ").append(JsonUtil.quote(new StringBuffer(String.valueOf(fileName)).append(".pdf").toString())).append(";").toString());
				} else {
					pw.println(line);
				}
			}
			// The PrintWriter buffers, so this flush is what pushes the page to out; out itself is
			// left open for the caller.
			pw.flush();
			br.close();
		} else {
			// Without the template file under the home path, the pdfjs format is reported as
			// unsupported and nothing is written.
			throw new HgException(Messages.format("doc.OutputFormatNotSupport", "pdfjs"));
		}
	}
}
