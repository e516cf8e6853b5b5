/*
 * Reads and writes PNG images that carry a JSON configuration alongside the pixels. write zips the
 * configuration text as UTF-8, hex-encodes it and stores it in a tEXt entry of the PNG metadata.
 * read reverses this: findXImgText locates the entry, readZippedConf unzips it, and the JSON is
 * parsed into an XImg together with the image. Non-PNG input is still accepted with an empty
 * configuration, and a configuration that cannot be found or decoded falls back to defaultConf,
 * which carries only a creation date and an empty item list.
 */
package com.hg.ximg;

import com.hg.util.HgLogger;
import com.hg.util.DateUtil;
import com.hg.util.HexUtil;
import com.hg.util.HttpUtil;
import com.hg.util.JsonUtil;
import com.hg.util.UrlResource;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XImgIO {
	 /**
	  * Returns the configuration text alone; any failure, including having no PNG reader or
	  * undecodable input, yields the default instead of an exception.
	  */
	 public static String readConf(InputStream in){
		  	try{
				ImageInputStream iis = ImageIO.createImageInputStream(in);
				ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
				reader.setInput(iis,true);
				return readZippedConf(reader);
		  	}catch(Exception e){
		  		return defaultConf();
		  	}
	  	}
	 	/**
	 	 * Builds the fallback text from the current date via DateUtil and an empty items array, so
	 	 * the JSON parser gets text even when no configuration was stored.
	 	 */
	 	private static String defaultConf(){
	 		StringBuffer buf = new StringBuffer();
	 		buf.append("{meta:{\"createDate\":");
	 		buf.append('"').append(DateUtil.format(new Date())).append('"').append('}');
	 		buf.append(",items:[]");
	 		buf.append('}');
	 		return buf.toString();	 		
	 	}
	 	// the config is stored zipped and encoded in the png text chunk with keyword "ximg"
	  	private static String readZippedConf(ImageReader reader){
	  		try{	  			
				String s=findXImgText(reader);
				if(s!=null){
					// Only the first zip entry is read; any exception from decoding or unzipping
					// falls through to the default below.
					ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(HexUtil.decode(s)));
					zis.getNextEntry();
					return new String(HttpUtil.readAll(zis),"UTF-8");
				}
	  		}catch(Exception e2){
	  			
	  		}
			
			return defaultConf();
	  	}
	  	public static XImg read(InputStream in){
	  		try{
	  			BufferedImage img;
	  			Map conf;
	  			// Buffering gives the stream mark/reset support, which isPng needs to peek at the
	  			// header without losing bytes the image reader must see.
	  			BufferedInputStream b = new BufferedInputStream(in);
				if(isPng(b)){
					ImageInputStream iis = ImageIO.createImageInputStream(b);
					ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
					reader.setInput(iis,true);
					img = reader.read(0);
					conf = JsonUtil.parse(readZippedConf(reader));
				}else{
					// Non-PNG formats go through ImageIO and carry no configuration, so conf is an
					// empty map.
					img = ImageIO.read(b);
					conf=new HashMap();
				}
	  			return new XImg(img,conf);
	  		}catch(Exception e){
	  			HgLogger.error(e);
	  			return null;
	  		}
	  	}
		/**
		 * Java bytes are signed; adding 256 to negatives maps -1 to 255 and -128 to 128, leaving
		 * 0..127 unchanged.
		 */
		private static int unsignedByte(byte b){
			return (b<0) ? (256+b) : b;
		}
		// checks the 8 byte png signature without consuming the stream
		private static boolean isPng(BufferedInputStream bin){
			try{				
				byte[] head = new byte[8];
				bin.mark(head.length);
				// A read shorter than 8 bytes leaves zeros in the tail of head, which cannot match
				// the non-zero values expected there, so short input is rejected.
				int n = bin.read(head);
				bin.reset();
				if(n<=0){
					return false;
				}
				int b0 = unsignedByte(head[0]);
				int b1 = unsignedByte(head[1]);
				int b2 = unsignedByte(head[2]);
				int b3 = unsignedByte(head[3]);
				int b4 = unsignedByte(head[4]);
				int b5 = unsignedByte(head[5]);
				int b6 = unsignedByte(head[6]);
				int b7 = unsignedByte(head[7]);
				if(b0==137 && b1==80 && b2==78 && b3==71 && b4==13 && b5==10 && b6==26 && b7==10){
					return true;
				}else{
					return false;
				}
			}catch(Exception e){
				return false;
			}
		}
		
		private static String findXImgText(ImageReader reader) throws IOException{
			IIOMetadata meta=null;
			Node nd=null;
			meta = reader.getImageMetadata(0);
			// The native PNG metadata tree exposes text chunks as tEXt nodes with tEXtEntry
			// children carrying keyword and value attributes.
			nd = meta.getAsTree("javax_imageio_png_1.0");
			NodeList nl = nd.getChildNodes();
			Node que = null;
			for(int i=0;i<nl.getLength();i++){
				Node child=nl.item(i);
				if(child.getNodeName().equals("tEXt")){
					// Only the first tEXt node is searched; entries under later tEXt nodes are not
					// reached.
					que=child;
					break;
				}
			}
			if(que==null){
				return null;
			}
			que = que.getFirstChild();
			while(que!=null){
				if("tEXtEntry".equals(que.getNodeName())){
					NamedNodeMap att = que.getAttributes();
					boolean flag=false;
					for(int i=0;i<att.getLength();i++){
						Node n = att.item(i);
						if("keyword".equals(n.getNodeName()) && "ximg".equals(n.getNodeValue())){
							flag=true;
							break;
						}
					}					
					// The first entry whose keyword is ximg wins; its value attribute is returned
					// as it is stored, still hex encoded.
					if(flag){
						for(int i=0;i<att.getLength();i++){
							Node n = att.item(i);
							if("value".equals(n.getNodeName())){
								return n.getNodeValue();
							}
						}
					}
				}
				que = que.getNextSibling();
			}
			return null;
		}
	  	public static void write(BufferedImage img,String conf,OutputStream out){
			try{
		        ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		        ImageWriteParam param = writer.getDefaultWriteParam();
		        ImageTypeSpecifier itp = ImageTypeSpecifier.createFromRenderedImage(img);
				IIOMetadata meta = writer.getDefaultImageMetadata(itp,param);
	        	IIOMetadataNode entry = new IIOMetadataNode("tEXtEntry");
	        	entry.setAttribute("keyword", "ximg");
	        	ByteArrayOutputStream bout = new ByteArrayOutputStream();
	        	ZipOutputStream zout = new ZipOutputStream(bout);
	        	zout.putNextEntry(new ZipEntry("ximg"));
	        	zout.write(conf.getBytes("UTF-8"));
	        	zout.flush();
	        	// Closing finishes the entry and the archive so bout holds the complete zip before
	        	// it is encoded.
	        	zout.close();
	        	entry.setAttribute("value",HexUtil.encode(bout.toByteArray()));
	        	IIOMetadataNode text = new IIOMetadataNode("tEXt");
	        	text.appendChild(entry);
	        	IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
	        	root.appendChild(text);
	        	// Merging into the default metadata keeps the writer's other settings and adds
	        	// this text entry.
	        	meta.mergeTree("javax_imageio_png_1.0", root);
	            ImageOutputStream stream = ImageIO.createImageOutputStream(out);
	            writer.setOutput(stream);
	            writer.write(meta,new IIOImage(img, null, meta),param);
	            stream.close();
			}catch(Exception e){
				HgLogger.error(e);
			}
	  	}
	  	/**
	  	 * Exceptions from opening the resource propagate, while decoding failures become a null
	  	 * return from read(InputStream).
	  	 */
	  	public static XImg read(String path) throws Exception{	
	  		return XImgIO.read(new UrlResource(path).getInputStream());
	  	}	  	
	  }
