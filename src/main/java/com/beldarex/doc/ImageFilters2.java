/*
 * Applies a named effect to a BufferedImage and returns the resulting image. A static initializer
 * builds the shared filters list from class names in the doc.xImgFilter property. applyFilter asks
 * findFilter for a registered filter first, then walks a chain of built-in names that parse the
 * comma-separated param and call the private helpers or ImageLoader. Names it does not recognise
 * go to ImageFilters when the filters library is present. Any Throwable raised while filtering
 * makes applyFilter return the source object.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.util.ClsUtil;
import com.hg.util.HgLogger;
import com.hg.util.IndexUtil;
import com.hg.util.Messages;
import com.hg.util.SysMgr;
import com.hg.util.TextFormat;
import com.hg.xdoc.XImgFilter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class ImageFilters2 {

  /**
   * Filled once by the static block, in property order; findFilter returns the first entry whose
   * name matches, so a later entry with a duplicate name is never used.
   */
  public static ArrayList filters;
  static {
    // An empty property splits to a single empty string, and ",," yields empty entries; the length
    // check below skips both, so nothing is registered for them.
    String[] filterClasses = SysMgr.getProperty("doc.xImgFilter", "").split(",");
    filters = new ArrayList();
    for (int i = 0; i < filterClasses.length; i++) {
      if (filterClasses[i].length() > 0) {
        try {
          XImgFilter f = (XImgFilter)Class.forName(filterClasses[i]).newInstance();
          filters.add(f);
        }
        catch (Throwable t) {
          // A class that fails to load, instantiate or cast is logged and skipped, so the
          // remaining filters still register.
          HgLogger.error(Messages.format("doc.InitExtFilterError", filterClasses[i]), t);
        }
      }
    }
  }

  /** 지정된 이미지에 대해 필터를 적용한 후 결과 이미지를 반환한다. */
  public static BufferedImage applyFilter(BufferedImage source, String filter, String param){
    // Default result is a fully transparent image of the source size; "scale" returns it as is
    // when param is empty or a scale ends up non-positive.
    BufferedImage ret = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
    try {
      // Registered filters are checked before the built-in names, so an external filter named e.g.
      // "rotate" takes precedence.
      XImgFilter xf = findFilter(filter);
      if (xf != null) {
        ret = xf.filter(source, param);
      }
      else if (filter.equals("gradual") || filter.equals("alpha")) {
        ret = applyPattern(source, IndexUtil.toInt((Object)param,1));
      } 
      else if (filter.equals("transparent")) {
        int alpha = IndexUtil.toInt((Object)param, 128);
        ret = setAlpha(source, alpha);
      }
      else if (filter.equals("rotate")) {
        int i = IndexUtil.toInt((Object)param, 45);
        ret = rotate(source, i);
      }
      else if (filter.equals("shear")) {
        // Degrees become radians and reach shear as the shear factor, e.g. 30 gives about 0.5236,
        // shifting each row sideways by 0.5236 times its y.
        double d = IndexUtil.toDouble(param, 30.0);
        d = d * Math.PI / 180;
        ret = shear(source, (float)d);
      }
      else if (filter.equals("3d")) {
        // Param is "depth,vx,vy" with defaults 10, 1, 1; a null param throws here and the catch
        // returns the source.
        String[] tmp = param.split(",");
        int d1 = IndexUtil.toInt((Object)tmp[0], 10);
        int x = 1, y = 1;
        if (tmp.length > 1) {
          x = IndexUtil.toInt((Object)tmp[1], x);
        }
        if (tmp.length > 2) {
          y = IndexUtil.toInt((Object)tmp[2], y);
        }
        ret = applyDepth(source, d1, x, y);
      } 
      else if (filter.equals("scale")) {
        if (param.length() > 0) {
          String[] tmp = param.split(",");
          double xscale = 1.0, yscale = 1.0;
          if (tmp.length > 0) {
            xscale = IndexUtil.toDouble(tmp[0], 1.0);
            // Values above 1 keep only their fractional part: 1.5 becomes 0.5, while 2.0 becomes 0
            // and fails the positive check below.
            if (xscale > 1.0) {
              xscale -= (int)xscale;
            }
            // A single value scales both axes alike.
            yscale = xscale;
          }      
          if (tmp.length > 1) {
            yscale = IndexUtil.toDouble(tmp[1], yscale);
            if (yscale > 1.0) {
              yscale -= (int)yscale;
            }
          }
          String anchor = "c";
          if (tmp.length > 2) {
            anchor = tmp[2].toLowerCase();
          }
          // The anchor places the shrunken copy inside the unchanged canvas, e.g. width 200,
          // xscale 0.5, anchor "e" gives tw 100 and tx 100.
          if (xscale > 0 && yscale > 0) {
            double tw = source.getWidth() * xscale;
            double th = source.getHeight() * yscale;
            double tx=0, ty=0;

            if (anchor.equals("nw")) {
              tx = ty = 0;
            }
            else if (anchor.equals("n")) {
              tx = (source.getWidth()-tw)/2; ty = 0;
            }
            else if (anchor.equals("ne")) {
              tx = source.getWidth() - tw; ty = 0;
            }
            else if (anchor.equals("w")) {
              tx = 0; ty = (source.getHeight() - th)/2;
            }
            else if (anchor.equals("e")) {
              tx = source.getWidth() - tw; ty = (source.getHeight()-th)/2;
            }
            else if (anchor.equals("sw")) {
              tx = 0; ty = source.getHeight()-th;
            }
            else if (anchor.equals("s")) {
              tx = (source.getWidth()-tw)/2; ty = source.getHeight()-th;
            }
            else if (anchor.equals("se")) {
              tx = source.getWidth()-tw; ty = source.getHeight()-th;
            }
            else {
              // Any other anchor, including the default "c", centres the copy.
              tx = (source.getWidth()-tw)/2; ty = (source.getHeight()-th)/2;
            }
            Graphics g = ret.getGraphics();
            g.drawImage(source, (int)tx, (int)ty, (int)tw, (int)th, null);
          }                    
        }        
      }
      else if (filter.equals("edge")) {        
        String[] tmp = param.split(",");
        int th = IndexUtil.toInt((Object)tmp[0], 128);
        Color edgecolor = Color.BLACK;
        Color fillcolor = Color.WHITE;        
        if (tmp.length > 1) {
          edgecolor = TextFormat.toColor(tmp[1], edgecolor);
        }
        if (tmp.length > 2) {
          fillcolor = TextFormat.toColor(tmp[2], fillcolor);
        }
        ret = applyEdge(source, th, edgecolor, fillcolor);
      }
      else if (filter.equals("replace")) {
        String[] tmp = param.split(",");
        int tolerance = IndexUtil.toInt((Object)tmp[0], 128);
        Color old        = Color.WHITE;
        // Defaults replace white with fully transparent white.
        Color newColor   = new Color(255,255,255,0);
        if (tmp.length > 1) {
          old         = TextFormat.toColor(tmp[1], old);
        }
        if (tmp.length > 2) {
          newColor    = TextFormat.toColor(tmp[2], newColor);
        }        
        ret = ImageLoader.replaceColorTolerant(source, old, newColor, tolerance);
      }
      else if (filter.equals("bin")) {
        String[] tmp = param.split(",");
        int th = IndexUtil.toInt((Object)tmp[0], 128);
        Color b = Color.BLACK;
        Color w = Color.WHITE;
        if (tmp.length > 1) {
          b = TextFormat.toColor(tmp[1], b);
        }
        if (tmp.length > 2) {
          w = TextFormat.toColor(tmp[2], w);
        }   
        ret = binarize(source, th, b, w);
      }
      else if (filter.equals("gray")) {
        String[] tmp = param.split(",");
        Color c1 = Color.BLACK;
        Color c2 = Color.WHITE;
        if (tmp.length > 0) {
          c1 = TextFormat.toColor(tmp[0], c1);
        }
        if (tmp.length > 1) {
          c2 = TextFormat.toColor(tmp[1], c2);
        }                
        ImageLoader.toDuotone(source, c1, c2);
        // The result is the same object that was passed to toDuotone, not a new image.
        ret = source;
      }      
      else {
        // Unmatched names go to ImageFilters only if the "filters" library is available; otherwise
        // an error message is painted onto the source itself.
        if (ClsUtil.hasLib("filters")) {
          ret = ImageFilters.applyFilter(source, filter, param);
        }
        else {
          ret = drawText(source, Messages.format("doc.LibraryNotFound", "filters.jar"));
        }
      }
    }
    catch (Throwable t) { 
      // Covers null params, invalid sizes and color values out of range; the caller gets the
      // source object back.
      ret= source;
    }
    return ret;
  }
  
    
  /** 지정된 이미지에 고정된 알파값을 설정한다. */
  private static BufferedImage setAlpha(BufferedImage source, int alpha){
    BufferedImage target = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
    for (int x = 0; x < source.getWidth(); x++) {
      for (int y = 0; y < source.getHeight(); y++) {        
        // new Color(int) drops the source alpha, so every pixel gets the same alpha; a fully
        // transparent pixel becomes half visible at 128. An alpha outside 0..255 makes Color
        // throw, which applyFilter catches.
        Color c = new Color(source.getRGB(x, y));
        Color nc = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
        int rgb = nc.getRGB();
        target.setRGB(x, y, rgb);
      }
    }
    return target;
  }  
  
  /** 입체 효과를 추가한다. */
  private static BufferedImage applyDepth(BufferedImage source, int depth, int vx, int vy){
    BufferedImage target = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
    int cvx, cvy;

    // With no direction, the copies are drawn inset by i pixels per side. For depth 3, insets 0, 1
    // and 2 are drawn, leaving the smallest on top. A negative depth draws from |depth| down to 0,
    // so the full-size copy ends on top.
    if (vx == 0 && vy == 0) {
      // White is made transparent so the stacked copies show through each other.
      BufferedImage base = ImageLoader.makeColorTransparent(source, Color.WHITE);
      Graphics g = target.getGraphics(); 
      if (depth > 0) {
        for (int i = 0; i < depth; i++) {
          cvx = i; cvy = i;
          g.drawImage(base, cvx, cvy, base.getWidth()-cvx*2, base.getHeight()-cvy*2, null);
        }
      }
      else {
        int sz = Math.abs(depth);
        for (int i = sz; i >= 0; i--) {
          cvx = i; cvy = i;
          g.drawImage(base, cvx, cvy, base.getWidth()-cvx*2, base.getHeight()-cvy*2, null);
        }
      }
      g.dispose();
    }
    else {      
      // The base is shrunk by depth*vx and depth*vy so the shifted copies fit the canvas; if that
      // reaches the source size, construction throws and applyFilter returns the source.
      BufferedImage base = new BufferedImage(source.getWidth()-Math.abs(depth*vx), 
        source.getHeight()-Math.abs(depth*vy), 
        BufferedImage.TYPE_INT_ARGB);
      Graphics g = base.getGraphics();
      g.drawImage(source, 0, 0, base.getWidth(), base.getHeight(), null);
      g.dispose();
      base = ImageLoader.makeColorTransparent(base, Color.WHITE);
      // For a negative direction the start is offset so the copies stay inside. For example, depth
      // 10 and vx -1 give x 10, and the copies land at 10 down to 1.
      int x = vx <= 0 ? -depth*vx : 0;
      int y = vy <= 0 ? -depth*vy : 0;
      g = target.getGraphics();
      if (depth > 0) {
        for (int i = 0; i < depth; i++) {
          cvx = vx * i; cvy = vy * i;          
          g.drawImage(base, x+cvx, y+cvy, null);          
        }
      }
      else {
        int sz = Math.abs(depth);
        for (int i = sz; i >= 0; i--) {
          cvx = vx * i; cvy = vy * i;
          g.drawImage(base, x+cvx, y+cvy, null);
        }
      }
      g.dispose();
    }
    return target;
  }
  
  /** 지정된 이미지에 대해 문자열을 그린다. */
  public static BufferedImage drawText(BufferedImage source, String text){
    // Draws onto the passed image itself and returns that same object.
    Graphics2D g = (Graphics2D)source.getGraphics();
    ImageLoader.setRenderHints(g);
    ErrorPainter.paintError(g, text);
    g.dispose();
    return source;
  }
  
  
  /** 이름으로 등록된 외부 필터를 찾는다. */
  public static XImgFilter findFilter(String name){
    // Returns null for an empty list or no match; a null name throws, which applyFilter catches.
    if (filters != null) {
      for (int i = 0; i < filters.size(); i++) {
        if (name.equals(((XImgFilter)filters.get(i)).getName())) {
          return (XImgFilter)filters.get(i);
        }
      }      
      return null;
    }
    return null;
  }
    
  /** 임의의 문턱값으로 이진(binary) 형태 변환한다. */
  private static BufferedImage binarize(BufferedImage source, int th, Color b, Color w) {
    BufferedImage target = new BufferedImage(source.getWidth(), source.getHeight(),BufferedImage.TYPE_INT_ARGB);
    int width = source.getWidth();
    int height = source.getHeight();
    
    for(int j=0;j<width;j++) {
      for(int k=0;k<height;k++) {
        
        int pixel = source.getRGB(j,k);
        int r = (pixel>>16)&0xff;
        int g = (pixel>>8)&0xff;
        int bl = pixel&0xff;
        // Integer luma whose weights 77+151+28 sum to 256, so >>8 divides by 256. Pure red gives
        // 19635>>8 = 76. Alpha is ignored.
        int y = (bl * 28 + g * 151 + r * 77) >>8;
                        
        // Only values strictly above th map to w; a value equal to th maps to b.
        if (y > th) {
          target.setRGB(j, k, w.getRGB());          
        } 
        else {
          target.setRGB(j, k, b.getRGB());
        }
      }
    }
    return target;
  }   
  
  /** 임의의 문턱값을 기준으로 두가지 이외의 색을 제거한다. */
  private static BufferedImage applyEdge( BufferedImage source, int tolerance, Color bg, Color fg){        
    // Keeps applyFilter's order: the threshold, then the edge color, then the fill color.
    return ImageLoader.erodedImage(source, tolerance, bg, fg);
  }
  
  /** 임의의 각도만큼 이미지를 회전 변환하다. 이때, 변환 시 잘리는 모든 부분이 포함되도록 한다. */
  private static BufferedImage rotate(BufferedImage source, int degree) {
    // sz is the rounded-up diagonal, e.g. 300x400 gives 500, so the rotated image fits the square
    // at any angle.
    int sz = (int)Math.ceil(Math.pow(Math.pow(source.getWidth(),2)+Math.pow(source.getHeight(),2),0.5));
    BufferedImage tmp = new BufferedImage(sz,sz, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2d = (Graphics2D)tmp.getGraphics();
    // Rotation is about the square's centre, and the translate centres the source in the square.
    g2d.rotate(Math.toRadians(degree), sz/2, sz/2);
    g2d.translate((sz - source.getWidth()) / 2, (sz - source.getHeight()) / 2);
    g2d.drawImage(source, 0, 0, null);
    BufferedImage target = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
    // Evaluates to about the shorter side, e.g. 300 for 300x400. The square is scaled down to that
    // size and centred, at (0,50) here, so the whole rotated image shows, only smaller.
    int sz2 = (int)(sz * ((double)Math.min(source.getWidth(), source.getHeight()) / sz));
    Graphics2D g2 = (Graphics2D)target.getGraphics();
    g2.drawImage(tmp, (source.getWidth()-sz2)/2, (source.getHeight()-sz2)/2, sz2, sz2,null);
    g2.dispose();    
    return target;
  }

  
  /** shear 변환을 수행한다. */
  private static BufferedImage shear(BufferedImage source, double degree){
    
    // A zero factor returns the source object itself rather than a copy.
    if (degree != 0) { 
      java.awt.geom.AffineTransform t = new java.awt.geom.AffineTransform();
      java.awt.geom.AffineTransform t2 = new java.awt.geom.AffineTransform();
      t2.setToShear(degree, 0);
      BufferedImage target = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
      Graphics2D g2d = (Graphics2D)target.getGraphics();
      // Identity transform; the shear is applied only through t2 on drawImage, and sheared content
      // beyond the width is cut off.
      g2d.setTransform(t);
      g2d.drawImage(source, t2, null);
      g2d.dispose();
      return target;
    } 
    else {
      return source;
    }
  }
  
  /** 지정된 이미지에 대해 그라디언트 패턴을 적용하다. */
  private static BufferedImage applyPattern(BufferedImage source, int value){
    BufferedImage target = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = (Graphics2D)target.getGraphics();
    // value % 21 gives types 1..20 for positive values: style (type-1)/4 in 0..4 and variant
    // (type-1)%4 in 0..3, e.g. 7 gives style 1, variant 2. With type 0, Java truncation passes 0
    // and -1.
    int type = value % 21;
    Paint paint = GradientPaints.createPaint(
      new Rectangle(0, 0, source.getWidth(), source.getHeight()),
      (type-1)/4, (type-1)%4, Color.BLACK, Color.WHITE);
    g.setPaint(paint);
    g.fillRect(0,0, source.getWidth(), source.getHeight());
    g.dispose();
    for (int x = 0; x < source.getWidth(); x++) {
      for (int y = 0; y < source.getHeight(); y++) {        
        Color c = new Color(source.getRGB(x, y));
        Color c2 = new Color(target.getRGB(x, y));
        // The black-to-white gradient becomes opacity: black is opaque, white is fully
        // transparent, and the source alpha is ignored.
        int alpha = 255 - c2.getRed();
        Color nc = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
        int rgb = nc.getRGB();
        target.setRGB(x, y, rgb);
      }
    }
    
    // Composites over white on an RGB image with no alpha channel, so transparent areas turn white
    // and the image fades into white.
    BufferedImage target2 = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
    g = (Graphics2D)target2.getGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0,0,source.getWidth(),source.getHeight());
    g.drawImage(target,0,0,source.getWidth(), source.getHeight(), null);
    g.dispose();
    
    return target2;
  }
  
  
  
}
