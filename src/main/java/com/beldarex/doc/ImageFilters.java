/*
 * applyFilter allocates an ARGB destination the size of the source and picks one filter by exact,
 * case-sensitive name. It returns that destination, except in three cases: "light" returns a
 * subimage of a larger working image, and an unknown name returns ImageFilters2's labelled image.
 * Numeric parameters are parsed with IndexUtil, each call passing its own fallback value. "emboss"
 * grays the caller's source image in place before filtering.
 */
package com.beldarex.doc;

import com.hg.doc.ImageLoader;
import com.hg.util.TextFormat;
import com.hg.util.Messages;
import com.hg.util.IndexUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Applies the named image filters; unknown names are drawn as text onto the image.
 */
public class ImageFilters
{
 public static BufferedImage applyFilter( BufferedImage img, String name, String param )
 {
  BufferedImage dst = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
  // name must be non-null, and "shadow" and "emboss" also need a non-null param because they split
  // it on commas.
  if (name.equals("fliph"))
    (new com.jhlabs.image.FlipFilter(com.jhlabs.image.FlipFilter.FLIP_H)).filter(img, dst);
  else if (name.equals("flipv"))
    (new com.jhlabs.image.FlipFilter(com.jhlabs.image.FlipFilter.FLIP_V)).filter(img, dst);
  else if (name.equals("fliphv"))
  {
   // Flips horizontally into a scratch image and then vertically into dst, which turns the image
   // by 180 degrees.
   BufferedImage tmp = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
   (new com.jhlabs.image.FlipFilter(com.jhlabs.image.FlipFilter.FLIP_H)).filter(img, tmp);
   (new com.jhlabs.image.FlipFilter(com.jhlabs.image.FlipFilter.FLIP_V)).filter(tmp, dst);
  }
  else if (name.equals("perspective"))
  {
   // com.jhlabs:filters 2.0.235-1 takes the corners as fractions of the image; clipped, the
   // result keeps the image's size.
   com.jhlabs.image.PerspectiveFilter pf = new com.jhlabs.image.PerspectiveFilter(0.25f, 0, 0.75f, 0, 1, 1, 0, 1);
   pf.setClip(true);
   pf.filter(img, dst);
  }
  else if (name.equals("mirror"))
  {
   // The whole source is squeezed into the top two thirds; for a 300-pixel-high image it is drawn
   // 200 high at y=0.
   dst.getGraphics().drawImage(img, 0, 0, img.getWidth(), (int) (img.getHeight() * (2.0 / 3)), null);
   BufferedImage tmp = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
   // Shifting up by half the height leaves the source's lower half at the top of tmp, which
   // MirrorFilter then filters in place. The result is scaled into y=100..300 for a 300-high
   // image, overlapping the first drawing's band 100..200.
   tmp.getGraphics().drawImage(img, 0, -img.getHeight() / 2, null);
   (new com.jhlabs.image.MirrorFilter()).filter(tmp, tmp);
   dst.getGraphics().drawImage(tmp, 0, (int) (img.getHeight() * (1.0 / 3)), img.getWidth(), (int) (img.getHeight() * (2.0 / 3)), null);
  }
  else if (name.equals("twirl"))
  {
   com.jhlabs.image.TwirlFilter tf = new com.jhlabs.image.TwirlFilter();
   // param is in degrees (fallback 90) and converted to radians, so 90 gives π/2. The radius is
   // half the height, e.g. 100 for a 200-high image.
   tf.setAngle((float) (Math.PI * IndexUtil.toInt(param, 90) / 180));
   tf.setRadius(img.getHeight() / 2);
   tf.filter(img, dst);
  }
  else if (name.equals("ripple"))
    (new com.jhlabs.image.RippleFilter()).filter(img, dst);
  else if (name.equals("circle"))
  {
   com.jhlabs.image.CircleFilter cf = new com.jhlabs.image.CircleFilter();
   cf.setHeight(img.getHeight() - cf.getRadius());
   cf.setCentreY(1f);
   cf.filter(img, dst);
  }
  else if (name.equals("contrast"))
  {
   com.jhlabs.image.ContrastFilter cf = new com.jhlabs.image.ContrastFilter();
   // The param is taken mod 101 and divided by 100, so 50 gives 0.5 and 150 gives 49/100 = 0.49.
   cf.setBrightness((float) (IndexUtil.toDouble(param, 50.0) % 101.0 / 100.0));
   cf.filter(img, dst);
  }
  else if (name.equals("invert"))
    (new com.jhlabs.image.InvertFilter()).filter(img, dst);
  else if (name.equals("glow"))
  {
   (new com.jhlabs.image.GaussianFilter((float) IndexUtil.toDouble(param, 10))).filter(img, dst);
   // dst first holds a Gaussian blur (fallback radius 10). The original, with white made
   // transparent, is drawn over it so the blur shows only around non-white content.
   dst.getGraphics().drawImage(ImageLoader.makeColorTransparent(img, Color.WHITE), 0, 0, null);
  }
  else if (name.equals("light"))
  {
   com.jhlabs.image.LightFilter bf = new com.jhlabs.image.LightFilter();
   // The source is padded by 5 pixels on each side on white, lit, then cropped back. dst becomes a
   // subimage sharing img2's pixels, replacing the preallocated image. The elevation param is in
   // degrees, so the fallback 150 gives about 2.618 radians.
   int bdr = 10;
   BufferedImage img1 = new BufferedImage(img.getWidth() + bdr, img.getHeight() + bdr, BufferedImage.TYPE_INT_ARGB);
   Graphics2D g2d = (Graphics2D) img1.getGraphics();
   g2d.setColor(Color.WHITE);
   g2d.fillRect(0, 0, img1.getWidth(), img1.getHeight());
   g2d.drawImage(img, null, bdr / 2, bdr / 2);
   g2d.dispose();
   BufferedImage img2 = new BufferedImage(img1.getWidth(), img1.getHeight(), BufferedImage.TYPE_INT_ARGB);
   ((com.jhlabs.image.LightFilter.DistantLight) bf.getLights().get(0)).setElevation((float) (Math.PI * IndexUtil.toDouble(param, 150.0) / 180));
   bf.filter(img1, img2);
   dst = img2.getSubimage(bdr / 2, bdr / 2, img.getWidth(), img.getHeight());
  }
  else if (name.equals("glint"))
  {
   com.jhlabs.image.GlintFilter gf = new com.jhlabs.image.GlintFilter();
   // The threshold fallback 80 gives 0.8, using the same mod-101 scaling as contrast.
   gf.setThreshold((float) (IndexUtil.toDouble(param, 80.0) % 101.0 / 100.0)); // 0..1
   gf.setAmount(1.0f);
   gf.setLength(25);
   gf.setBlur(0.0f);
   gf.filter(img, dst);
  }
  else if (name.equals("shadow"))
  {
   // param is "distance,angle,radius,colour", with fallbacks 5, 315 degrees and 5. A colour is set
   // only if a fourth part exists, so "8,45" gives distance 8, angle π/4 and radius 5. White is
   // made transparent first so the shadow follows the non-white content.
   BufferedImage img2 = ImageLoader.makeColorTransparent(img, Color.WHITE);
   String[] p = param.split(",");
   com.jhlabs.image.ShadowFilter shf = new com.jhlabs.image.ShadowFilter();
   shf.setDistance((float) IndexUtil.toDouble(p[0], 5));
   shf.setAngle((float) (IndexUtil.toDouble(p.length > 1 ? p[1] : "", 315) * Math.PI / 180));
   shf.setRadius((float) IndexUtil.toDouble(p.length > 2 ? p[2] : "", 5));
   if (p.length > 3)
     shf.setShadowColor(TextFormat.toColor(p[3], Color.BLACK).getRGB());
   shf.filter(img2, dst);
  }
  else if (name.equals("blur"))
    (new com.jhlabs.image.GaussianFilter((float) IndexUtil.toDouble(param, 5))).filter(img, dst);
  else if (name.equals("sharpen"))
    (new com.jhlabs.image.SharpenFilter()).filter(img, dst);
  else if (name.equals("emboss"))
  {
   // The first part is the light's azimuth in degrees (fallback -90); an optional second part is a
   // colour used to tint the embossed result.
   String[] p = param.split(",");
   com.jhlabs.image.EmbossFilter ef = new com.jhlabs.image.EmbossFilter();
   ef.setBumpHeight(1.0f);
   ef.setAzimuth((float)(Math.PI * IndexUtil.toDouble(p[0], -90) / 180));
   toGray(img);
   ef.filter(img, dst);
   if (p.length > 1)
     tintByLuminance(dst, TextFormat.toColor(p[1], Color.BLACK));
  }
  else if (name.equals("kaleidoscope"))
    (new com.jhlabs.image.KaleidoscopeFilter()).filter(img, dst);
  else if (name.equals("feedback"))
  {
   com.jhlabs.image.FeedbackFilter ff = new com.jhlabs.image.FeedbackFilter();
   ff.setZoom(-0.5f);
   ff.setIterations(3);
   ff.filter(img, dst);
  }
  else if (name.equals("chrome"))
    (new com.jhlabs.image.ChromeFilter()).filter(img, dst);
  else if (name.equals("weave"))
    (new com.jhlabs.image.WeaveFilter()).filter(img, dst);
  else if (name.equals("crystallize"))
    (new com.jhlabs.image.CrystallizeFilter()).filter(img, dst);
  else if (name.equals("oil"))
    (new com.jhlabs.image.OilFilter()).filter(img, dst);
  else if (name.equals("dissolve"))
  {
   com.jhlabs.image.DissolveFilter df = new com.jhlabs.image.DissolveFilter();
   // The density fallback 80 gives 0.8, with the same mod-101 scaling as contrast.
   df.setDensity((float) (IndexUtil.toDouble(param, 80.0) % 101.0 / 100.0)); // 0..1
   df.filter(img, dst);
  }
  else if (name.equals("quantize"))
  {
   com.jhlabs.image.QuantizeFilter qf = new com.jhlabs.image.QuantizeFilter();
   // The colour count falls back to 256.
   qf.setNumColors(IndexUtil.toInt(param, 256));
   qf.filter(img, dst);
  }
    else dst = ImageFilters2.drawText(img, Messages.get("doc.Filter") + ":" + name);
  return dst;
 }
 
 /**
  * Rewrites every pixel of img in place, so the caller's image changes too.
  */
 private static void toGray( BufferedImage img )
 {
  int wd = img.getWidth(), ht = img.getHeight();
  for (int sx = 0; sx < wd; sx++)
    for (int sy = 0; sy < ht; sy++)
    {
     int c = img.getRGB(sx, sy);
     // Weighted sum of red, green and blue shifted right by 8. The weights sum to 256, so white
     // gives 256*255>>8 = 255 and black gives 0.
     int l = (77 * ((c >> 16) & 0xff) + 151 * ((c >> 8) & 0xff) + 28 * (c & 0xff)) >> 8;
     // Alpha is forced to 0xff, so transparent pixels become opaque gray.
     int gray = 0xff000000 | (l << 16) | (l << 8) | l;
     img.setRGB(sx, sy, gray);
    }
 }
 
 /**
  * Recolours each pixel by passing its luminance, from the same formula as toGray, to
  * TextFormat.blend as a 0..1 weight between clr and white.
  */
 private static void tintByLuminance( BufferedImage img, Color clr )
 {
  int wd = img.getWidth(), ht = img.getHeight();
  for (int sx = 0; sx < wd; sx++)
    for (int sy = 0; sy < ht; sy++)
    {
     int c = img.getRGB(sx, sy);
     int l = (77 * ((c >> 16) & 0xff) + 151 * ((c >> 8) & 0xff) + 28 * (c & 0xff)) >> 8;
     img.setRGB(sx, sy, TextFormat.blend(clr,Color.WHITE,l/255.0).getRGB());   
    }
 }
}
