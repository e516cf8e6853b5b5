/*
 * Renders a Document2 page by page onto PDF canvases and can sign and encrypt the result.
 * renderPdf prints each page through DocPrep. For interactive documents it then adds link,
 * named-destination and tooltip annotations and collects signature regions; otherwise it paints
 * embedded widgets. The collected regions are stored as CSV in the document info under "Sign".
 * signPdf renders into memory, reads that entry back to place a visible signature, and writes a
 * certified, print-only copy to the caller's stream. The signing key and chain are static fields,
 * loaded while still null and reused by later calls.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.doc.HeadingUtil;
import com.hg.util.HgException;
import com.hg.util.SysMgr;
import com.lowagie.text.Annotation;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfAnnotation;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.hg.swing.MapArea;
import com.hg.util.DateUtil;
import com.hg.util.HexUtil;
import com.hg.util.IndexUtil;
import com.hg.util.StringUtil;

/**
 * 生成 PDF 文档的工具类。
 */
public class PdfExporter {

  /** 用于签名 PDF 的私有密钥。*/
  private static PrivateKey privateKey = null;

  /** 签名 PDF 时使用的证书链。*/
  private static Certificate[] certificateChain = null;

  /**
   * 渲染此文档为 PDF 格式，并对结果加盖电子签名。
   * 
   * @param doc 要渲染的文档。
   * @param out 输出流。
   * @param server 请求属性映射表。
   * @throws HgException 通过共同异常类包装输出异常。
   */
  public static void signPdf(Document2 doc, OutputStream out, Map server)
      throws HgException {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // The whole unsigned PDF is buffered in memory because PdfReader needs the complete file
      // before the stamper can append a signature to it.
      renderPdf(doc, baos, server);

      // 准备用于签名的 PDF 读取器
      PdfReader reader = new PdfReader(new ByteArrayInputStream(baos
          .toByteArray()));

      // 加载签名私钥与证书链：优先使用配置的密钥库，否则使用内置证书。
      String password = null;
      String keystore = null;
      String alias = null;
      // Loading only happens while the static key is null, so later changes to the pdf.cert
      // properties do not replace a key and chain that are already cached.
      if (privateKey == null) {
    	  
         String keystorePath = SysMgr.getProperty("pdf.cert.keyStore");
         keystorePath = SysMgr.getRealPath(keystorePath);
         // An empty resolved path selects the keystore bundled as the conf/cert resource instead
         // of a configured file.
         if (keystorePath.length() > 0) {
          password = SysMgr.getProperty("pdf.cert.storePass");
          alias = SysMgr.getProperty("pdf.cert.alise");
          KeyStore ks = KeyStore.getInstance(SysMgr.getProperty("pdf.cert.storeType", "JKS")); //$NON-NLS-1$ //$NON-NLS-2$
          ks.load(new FileInputStream(keystorePath), password.toCharArray());
          privateKey = (PrivateKey) ks.getKey(alias, password.toCharArray());
          certificateChain = ks.getCertificateChain(alias);
        } else {

          // The password encrypting the private key.
          password = "<keystore-password>"; //$NON-NLS-1$
          keystore = "xdoc"; //$NON-NLS-1$
          KeyStore ks = KeyStore.getInstance("JKS"); // default java keystore //$NON-NLS-1$
          ks.load(Res.getResStream("conf/cert"), password.toCharArray()); //$NON-NLS-1$
          privateKey = (PrivateKey) ks.getKey(keystore, password.toCharArray());
          certificateChain = ks.getCertificateChain(keystore);
        }
      }

      // Append the signature
      PdfStamper stp = PdfStamper.createSignature(reader, out, '\0');
      PdfSignatureAppearance sap = stp.getSignatureAppearance();
      
      // Set the visible signature location from the first entry of the "Sign" info
      try {
          // This reads back the CSV that renderPdf stored under "Sign". Row 0 is its
          // name,page,llx,lly,urx,ury header, so row 1 is the first region: column 1 is its
          // 1-based page and columns 2 to 5 are its corners. For example, a row
          // "s",2,50,702,250,742 boxes the signature on page 2 from (50,702) to (250,742). Only
          // the first region is used, and any exception here leaves the signature with no visible
          // box.
          String sign=(String) reader.getInfo().get("Sign");
          if (sign!=null) {
              List tt= HexUtil.parseTable(sign);
              if (tt.size()>1) {
                  List sig=  (List)tt.get(1);
                  sap.setVisibleSignature(new Rectangle(IndexUtil.toInt(sig.get(2)), IndexUtil.toInt(sig.get(3)), IndexUtil.toInt(sig.get(4)), IndexUtil.toInt(sig.get(5))), IndexUtil.toInt(sig.get(1)), null);
                  sap.setAcro6Layers(true);
                  sap.setLayer2Text("");
                  sap.setLayer4Text("");
              }
          }
      } catch (Exception e){

      }

      // This certifies the document so that no changes are permitted after this signature.
      sap.setCertificationLevel(PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED);

      // Set the digital signature mode
      sap.setCrypto(privateKey, certificateChain, null,
          PdfSignatureAppearance.WINCER_SIGNED);

      // Reason for signing document; falls back to "XDOC" when none is set.
      String reason =  HeadingUtil.defaultTitle.length() > 0 ? HeadingUtil.defaultTitle : "XDOC";
      sap.setReason(reason);

      // Location the signing was executed
      sap.setLocation("CN");

      stp.getWriter().setCompressionLevel(5);
     
      int permission= PdfWriter.ALLOW_PRINTING;
      // A null user password lets the file open without a password, while the owner password is a
      // fresh random key that this code does not keep, so the permissions stay fixed at printing
      // only.
      stp.setEncryption(null, HexUtil.randomKey().getBytes(), permission, PdfWriter.ENCRYPTION_AES_128);

      stp.close();
    } catch (Exception e) {
      // Every failure, including keystore, signing and encryption errors, leaves the method as
      // HgException.
      throw new HgException(e);
    }
  }

  /**
   * 渲染此文档为 PDF 格式。
   * 
   * @param doc 要渲染的文档。
   * @param out 输出 PDF 的流。
   * @param server 服务器属性列表。
   * @throws HgException 当 PDF 文档无法渲染时抛出异常。
   */
  public static void renderPdf(Document2 doc, OutputStream out, Map server)
      throws HgException {
    // The caller's scale is saved and put back in finally, so the temporary 0.75 is undone even
    // when rendering throws.
    double scale = doc.scale;
    try {
      doc.scale = 0.75; // 渲染期间临时使用的缩放比例，结束后恢复
      DocPrep dp = new DocPrep(doc);
      doc.prep = dp;
      PageLayout page = doc.getPageLayout();

      // 准备文件
      int width = page.getWidth();
      int height = page.getHeight();
      // The first page takes its size from the layout with zero margins. Each page later resets
      // its own size from dp.pageSize, but every y flip below uses this layout height.
      Document pdf = new Document(
        new Rectangle(0, 0, width, height), 0, 0, 0, 0);
      PdfWriter writer = PdfWriter.getInstance(pdf, out);
      // This keeps out open after pdf.close(), so the caller, or the in-memory buffer in signPdf,
      // can still use it.
      writer.setCloseStream(false);

      // 写入文档元信息
      meta_load: {
        pdf.addAuthor(doc.getInfo().getAuthor());
        pdf.addSubject(doc.getInfo().getSubject());
        pdf.addTitle(doc.getInfo().getTitle());
        pdf.addCreator("XDOC 12.0.3"); //$NON-NLS-1$

        // Each render stores a new random ID and a millisecond timestamp, so two renders of the
        // same document yield different info entries.
        String id= HexUtil.randomKey();
        pdf.addHeader("ID",id);
        String domain = StringUtil.getString(server, "__server");
        pdf.addHeader("Server",domain);
        String user = StringUtil.getString(server,"__client");
        pdf.addHeader("Client",user);
        String signDate =DateUtil.format(new Date(),"yyyy-MM-dd HH:mm:ss.SSS");
        pdf.addHeader("DateTime",signDate);
        pdf.addHeader("Grant",HeadingUtil.defaultTitle);

        // 按需写入文档关键字
        if (HeadingUtil.isSource(server))
          pdf.addKeywords(KeywordBuilder.build(doc));
      }

      pdf.open();
      PdfContentByte pdfContent = writer.getDirectContent();
      byte[] blank = null;

      ArrayList<MapArea> sigArea = new ArrayList<MapArea>();

      if (doc.pageCount > 0) {
        FontMapper fontMapper = new FontMapper();
        boolean interactive = doc.isInteractive();
        for (int i = 0; i < doc.pageCount; i++) {
          Dimension psize = dp.pageSize(i);
          pdf.setPageSize(new Rectangle(0, 0, psize.width, psize.height));
          pdf.newPage();
          Graphics2D pdfGraphics =
              pdfContent.createGraphics(psize.width, psize.height, fontMapper);
          ImageLoader.setRenderHints(pdfGraphics);

          if (interactive) {
            dp.print(pdfGraphics, null, i);

          //避免图层堆叠
          dropOverlappingTips(dp);

          // 添加超链接
          for (int j = 0; j < dp.hrefs.size(); j++) {
            // Coordinates flip the AWT top-left origin to the PDF bottom-left origin. For example,
            // r at (50,100) sized 200x40 on an 842-high layout gives a box from (50,702) to
            // (250,742).
            MapArea map = (MapArea) dp.hrefs.get(j);
            java.awt.Rectangle r = map.shape.getBounds();
            PdfAction action;

            // 命名目标
            if (map.text.startsWith("@:")) { //$NON-NLS-1$
              // The 1x1 transparent image is built lazily, once per render, and reused as the
              // carrier for named destinations and tooltips.
              if (blank == null) blank = createBlankPng();
              Image blankImg = Image.getInstance(blank);
              Chunk chunk = new Chunk(
                blankImg, r.x, height - r.y - r.height);
              // The text after "@:" becomes a named destination, which "#" links on any page can
              // jump to.
              chunk.setLocalDestination(map.text.substring("@:".length())); //$NON-NLS-1$
              pdf.add(chunk);
            } else // 本地跳转
            if (map.text.startsWith("#")) { //$NON-NLS-1$
              // With false, the text after '#' is used as a destination name, such as one set by
              // an "@:" marker.
              action = PdfAction.gotoLocalPage(
                (map.text.substring(1)), false);
              writer.addAnnotation(
                new PdfAnnotation(
                  writer, r.x, height - r.y - r.height, r.x + r.width,
                    height - r.y, action));

            } else // 外部链接
            {
                // Only the first line of a multi-line URL is kept. A newline at index 0 leaves the
                // text unchanged, because the check requires an index greater than 0.
                if (map.text.indexOf("\n")>0){
                    map.text=map.text.split("\n")[0];
                }

              action = new PdfAction(map.text, false);
              writer.addAnnotation(
                new PdfAnnotation(
                  writer, r.x, height - r.y - r.height, r.x + r.width,
                    height - r.y, action));
            }
            }

            // 提示注释
            for (int j = 0; j < dp.toolTips.size(); j++) {
              MapArea map = (MapArea) dp.toolTips.get(j);
              java.awt.Rectangle r = map.shape.getBounds();
              if (blank == null) blank = createBlankPng();
              Image blankImg = Image.getInstance(blank);
              // The encoded tip text, prefixed with "Tip:", is attached to the image, and the
              // image transform stretches it over the tooltip's bounds.
              blankImg.setAnnotation(
                new Annotation(
                  0, 0, r.width, r.height, "Tip:" +
                    HexUtil.encodeText(map.text))); //$NON-NLS-1$
              pdfContent.addImage(
                blankImg, r.width, 0, 0, r.height, r.x, height - r.y - r.height);
            }

            // 设置签名区域
            for (int j = 0; j < dp.anchorAreas.size(); j++) {
              // The flipped rectangle stores urx and ury in its width and height fields, matching
              // the CSV columns. The page index i is kept zero-based here.
              MapArea map = (MapArea) dp.anchorAreas.get(j);
              java.awt.Rectangle r = map.shape.getBounds();
              sigArea.add(new MapArea(map.text,
                      new java.awt.Rectangle(r.x, height - r.y - r.height, r.x + r.width,height-r.y), i));
            }

          } else { // 非交互式文档

            dp.print(pdfGraphics, null, i);

            // 绘制嵌入组件
            paintEmbeddedWidgets(dp, height, pdfGraphics, i);
          }

          pdfGraphics.dispose();
        }
      } else {
        // With no pages, one empty page is still written so that the PDF has at least one page
        // when it is closed.
        pdf.newPage();
        Graphics2D pdfGraphics =
          pdfContent.createGraphicsShapes(width, height);
        pdfGraphics.dispose();
      }

      //保存签名区域为 CSV 数据
      if(sigArea.size()>0) {
          StringBuffer sb = new StringBuffer("name,page,llx,lly,urx,ury");
          for (int i = 0; i < sigArea.size(); i++) {

              MapArea map = (MapArea) sigArea.get(i);
              sb.append("\n");

              // The page is written one-based, and signPdf passes it straight to
              // setVisibleSignature.
              sb.append(HexUtil.quote(map.text)).append(",").append(map.page + 1);

              java.awt.Rectangle r = map.shape.getBounds();
              sb.append(",").append(r.x);
              sb.append(",").append(r.y);
              sb.append(",").append(r.width);
              sb.append(",").append(r.height);
          }

          // The region table is added only when at least one anchor area exists, and signPdf reads
          // it back under the same key.
          pdf.addHeader("Sign", sb.toString());

      }

      // Add outlines
      if (doc.outline.size() > 0) {
        // Outline targets use the layout height, not each page's own height, for the y flip.
        addOutlines(
          pdfContent.getRootOutline(), doc.outline, writer, height);
      }

      pdf.close();
    } catch (Exception e) {
      throw new HgException(e);
    } finally {
      doc.scale = scale;
    }
  }


    private static void dropOverlappingTips(DocPrep dp){
        // Every tooltip whose bounds equal some link's bounds is removed. The j-- makes the next
        // pass recheck the index that the removal shifted a later tip into.
        for (int i = 0; i < dp.hrefs.size(); i++) {
            MapArea map = (MapArea) dp.hrefs.get(i);
            for (int j = 0; j < dp.toolTips.size(); j++)
                if (map.shape.getBounds().equals(((MapArea) dp.toolTips.get(j)).shape.getBounds())){
                    dp.toolTips.remove(j);
                    j--;
                }
        }
    }


    /**
   * 创建 1x1 透明 PNG 图片数据
   */
  private static byte[] createBlankPng() throws IOException {
    // A TYPE_INT_ARGB image starts fully transparent, so its single pixel draws nothing visible.
    BufferedImage blank = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ImageIO.write(blank, "png", bout); //$NON-NLS-1$
    return bout.toByteArray();
  }

  /**
   * 递归添加 PDF 书签
   */
  private static void addOutlines(
    PdfOutline parent, ArrayList outlines, PdfWriter writer, int height) {
    for (int i = 0; i < outlines.size(); i++) {
      // Each node jumps to its 1-based page at x and flipped y with zoom 0, which keeps the
      // viewer's current zoom. Child nodes are nested under the entry just created.
      OutlineNode on = (OutlineNode) outlines.get(i);
      PdfOutline outline = new PdfOutline(
        parent, PdfAction.gotoLocalPage(
          on.page + 1, new PdfDestination(
            PdfDestination.XYZ, on.x, height - on.y, 0), writer),
          on.getLabelText());
      if (on.children != null) addOutlines(outline, on.children, writer, height);
    }
  }

  /**
   * 直接绘制嵌入组件。
   * @param dp 渲染环境。
   * @param height 页面高度。
   * @param g 图形设备。
   * @param page 当前渲染页。
   * @throws Exception 渲染失败时抛出异常。
   */
  private static void paintEmbeddedWidgets(
    DocPrep dp, int height, Graphics2D g, int page) throws Exception {
    // 预渲染，确定组件位置
    Graphics2D gtest = (Graphics2D) (new BufferedImage(1, 1,
        BufferedImage.TYPE_INT_RGB)).getGraphics();
    // Printing onto a throwaway 1x1 image fills dp.components for this page without drawing into
    // the PDF a second time. The loop below then reads their bounds.
    dp.print(gtest, null, page);
    gtest.dispose();

    for (int i = 0; i < dp.components.size(); i++) {
      ComponentRef ref = (ComponentRef) dp.components.get(i);
      java.awt.Rectangle r = ref.shape.getBounds();

      // Only components with an owner are painted. Each is rebuilt as an element and skipped
      // unless the result is a PropertyMap.
      if (ref.owner != null) { // widget/component
        ContentNode child =
          InputElement.createElement(dp.document, ref.owner, true);
        if (child == null || !(child instanceof PropertyMap)) continue;
        Graphics2D small;
        // The child graphics is translated to the component's box and clipped to it, then scaled
        // by 0.75 to match the render scale set in renderPdf.
        small = (Graphics2D) g.create(r.x, r.y, r.width, r.height);
        small.scale(0.75, 0.75);
        ((PropertyMap) child).prepare();
        ((PropertyMap) child).paint(small);
        small.dispose();
      }
    }
  }
}
