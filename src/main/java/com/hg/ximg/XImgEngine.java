/*
 * Splits an XImg's image into horizontal bands and turns them into either an editable parameter
 * form or a rendered result. parse sorts the items and sweeps them in order, cutting the image
 * height into Block ranges. A block item that reports isBlock opens its own band and pulls in
 * every following item that starts above its bottom edge, while other items fill the bands
 * between. getPDoc builds a Document2 of OptionItem fields from those bands plus a format
 * selector, and run feeds each band the caller's parameters, collecting output into a fresh block
 * list.
 */
package com.hg.ximg;

import com.beldarex.doc.Document2;
import com.beldarex.doc.OptionItem;
import com.hg.util.JsonUtil;
import com.hg.util.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XImgEngine {
	public XImgEngine(){}
	public Document2 getPDoc(XImg ximg){
		XImgRes res = parse(ximg);
		Document2 doc = new Document2();
		doc.properties.put("title",res.getMeta().getTitle());
		for(int i=0;i<res.getBlocks().size();i++){
			Block b = (Block)res.getBlocks().get(i);
			// A band led by a ListItem becomes one textarea field whose value is JSON: a list
			// holding the band's name-to-value map three times, with later items overwriting
			// earlier ones of the same name.
			if(b.getBlockItem()!=null && b.getBlockItem() instanceof ListItem){
				OptionItem field=new OptionItem();
				field.key = ((Item)b.getBlockItem()).getName();
				List list = new ArrayList();
				Map m = new HashMap();
				for(int j=0;j<b.getItems().size();j++){
					Item item = (Item)b.getItems().get(j);
					m.put(item.getName(),item.getValue());
				}
				list.add(m);
				list.add(m);
				list.add(m);
				field.value = JsonUtil.toJson(list,true);
				field.type="textarea";
				doc.params.add(field);
			}else{
				if(b.getBlockItem()!=null && b.getBlockItem() instanceof TextAreaItem){
					TextAreaItem ti = (TextAreaItem)b.getBlockItem();
					OptionItem field=new OptionItem();
					field.key = ti.getName();
					if(ti.getFormat().equals("file")){
						field.type="file";
					}else{
						field.type="textarea";						
					}
					field.value = ti.getValue();
					doc.params.add(field);
				}
				for(int j=0;j<b.getItems().size();j++){
					Item item = (Item)b.getItems().get(j);
					OptionItem field=new OptionItem();
					field.key=item.getName();
					field.value=item.getValue();
					// Items that are neither textarea nor image leave type unset on the
					// OptionItem.
					if(item instanceof TextAreaItem){
						field.type="textarea";					
					}else if(item instanceof ImageItem){
						field.type="image";
					}
					doc.params.add(field);
				}
			}
		}
		OptionItem format=new OptionItem();
		format.key="_format";
		format.label=Messages.get("doc.Format");
		format.type="select";
		// Choices are newline separated, and the chosen one is read back under the _format key.
		format.options="png\njpg\nsvg\npdf";
		doc.params.add(format);
		return doc;
	}
	public XImgRes parse(XImg ximg){
		XImgRes res = new XImgRes(ximg.getMeta(),ximg.getImg());
		List items = ximg.getItems();
		Collections.sort(items);
		Block b = res.addBlock();
		b.setBegin(0);
		int end = res.getImg().getHeight();
		b.setEnd(end);
		Item bi=null;
		// Example with image height 100: a plain item at y=5, a block item at y=20 of height 30
		// and a plain item at y=60 give bands [0,20) holding the first item, [20,50) for the block
		// item, and [50,100) holding the last item.
		for(int i=0;i<items.size();i++){
			Item item = (Item)items.get(i);
			if(bi==null){
				if(item instanceof BlockItem){
					BlockItem bx = (BlockItem)item;
					if(bx.isBlock()){
						b.setEnd(item.getY());
						bi= item;
						b = res.addBlock();
						b.setBlockItem(bx);
						b.setBegin(bi.getY());
						b.setEnd(bi.getY()+bi.getHeight());
					}else{
						b.getItems().add(item);						
					}
				}else{
					b.getItems().add(item);					
				}
			}else{
				// items overlapping the current block item belong to its block
				if(item.getY()<bi.getY()+bi.getHeight()){
					b.getItems().add(item);
				}else{
					// Once an item starts at or below the block item's bottom, the block band is
					// closed and a filler band starts at that bottom, reaching to the image height
					// unless another block item cuts it short.
					b = res.addBlock();
					b.setBegin(bi.getY()+bi.getHeight());
					b.setEnd(end);
					bi = null;
					if(item instanceof BlockItem && ((BlockItem)item).isBlock()){
						b.setEnd(item.getY());
						bi= item;
						b = res.addBlock();
						b.setBlockItem((BlockItem)item);
						b.setBegin(bi.getY());
						b.setEnd(bi.getY()+bi.getHeight());
					}else{
						b.getItems().add(item);
					}
				}
			}
		}
		// A last band that is a block item ending above the image bottom leaves a gap, which an
		// empty trailing band covers here.
		if(b.getEnd()<end){
			int begin = b.getEnd();
			b = res.addBlock();
			b.setBegin(begin);
			b.setEnd(end);
		}
		return res;
	}
	public XImgRes run(XImg ximg,Map paramMap){
		XImgRes ims = parse(ximg);
		ArrayList blocks = new ArrayList();
		XImgParam param = new XImgParam(paramMap);
		for(int i=0;i<ims.getBlocks().size();i++){
			Block b=(Block)ims.getBlocks().get(i);
			// Each parsed band receives the same param and appends its output to blocks, which
			// then replaces the parsed list.
			b.run(param,blocks);
		}
		ims.setBlocks(blocks);
		return ims;
	}
}
