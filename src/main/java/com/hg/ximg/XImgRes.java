/*
 * Holds the outcome of parsing or running an XImg: its meta, the image, and an ordered list of
 * Block bands. addBlock appends to that list, creating each block with a reference back to this
 * result. XImgEngine.run replaces the list wholesale through setBlocks, and toXDoc converts
 * whatever list is current into a Document2.
 */
package com.hg.ximg;

import com.beldarex.doc.Document2;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class XImgRes {
	private Meta meta;
	private BufferedImage image;
	private List blocks;
	public XImgRes(Meta meta,BufferedImage image){
		this.meta=meta;
		this.image=image;
		blocks=new ArrayList();
	}
	public Block addBlock(){
		Block b = new Block(this);
		blocks.add(b);
		return b;
	}
	public int getWidth(){
		return image.getWidth();
	}
	/**
	 * Copies the meta fields into document properties. Then adds one paragraph per block, in list
	 * order, each holding that block's rect, with autosize layout.
	 */
	public Document2 toXDoc(){
		Document2 pdoc = new Document2();
		pdoc.properties.put("title",meta.getTitle());
		pdoc.properties.put("desc",meta.getDesc());
		pdoc.properties.put("author",meta.getAuthor());
		pdoc.properties.put("createDate",meta.getCreateDate());
		pdoc.properties.put("modifyDate",meta.getModifyDate());
		pdoc.getPageLayout().setPageNumber(0);
		pdoc.body.sizeMode="autosize";
		com.beldarex.doc.Block pb;
		Block block;
		for(int i=0;i<blocks.size();i++){
			block = (Block)blocks.get(i);
			pb = new com.beldarex.doc.Block(pdoc);
			pdoc.blocks.add(pb);
			// Each paragraph gets exactly one child, the rect the block builds against pdoc.
			pb.children.add(block.toRect(pdoc));
		}
		return pdoc;
	}
	public Meta getMeta() {
		return meta;
	}
	public void setMeta(Meta meta) {
		this.meta = meta;
	}
	public BufferedImage getImg() {
		return image;
	}
	public void setImg(BufferedImage image) {
		this.image = image;
	}
	public List getBlocks() {
		return blocks;
	}
	public void setBlocks(List blocks) {
		this.blocks = blocks;
	}	
}
