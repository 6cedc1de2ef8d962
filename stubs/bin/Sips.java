// Stand-in for Mac OS X's sips image tool (run through stubs/bin/sips). It knows only the two
// forms the Selrorex program uses:
//   sips -g pixelWidth -g pixelHeight -g format FILE
//   sips -Z MAX -s formatOptions Q -s format jpeg FILE --out OUT

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class Sips {

  public static void main(String[] args) {
    System.setProperty("java.awt.headless", "true");
    try {
      run(args);
    }
    catch (Exception e) {
      System.err.println("Error: " + e.getMessage());
      System.exit(1);
    }
  }

  private static void run(String[] args) throws Exception {
    List<String> gets = new ArrayList<>();
    Map<String, String> sets = new LinkedHashMap<>();
    String max = null;
    String out = null;
    String file = null;
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if (arg.equals("-g") && i + 1 < args.length) {
        gets.add(args[++i]);
      }
      else if (arg.equals("-Z") && i + 1 < args.length) {
        max = args[++i];
      }
      else if (arg.equals("-s") && i + 2 < args.length) {
        sets.put(args[i + 1], args[i + 2]);
        i += 2;
      }
      else if (arg.equals("--out") && i + 1 < args.length) {
        out = args[++i];
      }
      else if (!arg.startsWith("-") && file == null) {
        file = arg;
      }
      else {
        // Unlike sips, which takes several files in one run, a second file name fails here, as
        // does any option other than -g, -Z, -s and --out.
        throw new IllegalArgumentException("unknown argument: " + arg);
      }
    }
    if (file == null) {
      throw new IllegalArgumentException("no file given");
    }
    File in = new File(file).getAbsoluteFile();
    if (!gets.isEmpty() && max == null && sets.isEmpty() && out == null) {
      get(in, gets);
    }
    else if (gets.isEmpty() && max != null && out != null && "jpeg".equals(sets.get("format"))
        && sets.keySet().stream().allMatch(k -> k.equals("format") || k.equals("formatOptions"))) {
      resize(in, Integer.parseInt(max), quality(sets.get("formatOptions")), new File(out).getAbsoluteFile());
    }
    else {
      // Any other mix is refused here, such as -s with a key other than format or formatOptions,
      // or an output format other than jpeg, where sips handles many more.
      throw new IllegalArgumentException("unsupported arguments");
    }
  }

  /** Prints the file, then "  key: value" for each property asked for. */
  private static void get(File in, List<String> keys) throws Exception {
    ImageInputStream stream = ImageIO.createImageInputStream(in);
    if (stream == null) {
      throw new IllegalArgumentException("cannot read " + in);
    }
    try {
      Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
      if (!readers.hasNext()) {
        throw new IllegalArgumentException("unknown image format: " + in);
      }
      ImageReader reader = readers.next();
      reader.setInput(stream);
      StringBuilder text = new StringBuilder(in.getPath()).append('\n');
      for (String key : keys) {
        String value;
        switch (key) {
          case "pixelWidth": value = String.valueOf(reader.getWidth(0)); break;
          case "pixelHeight": value = String.valueOf(reader.getHeight(0)); break;
          case "format": value = reader.getFormatName().toLowerCase(); break;
          default: throw new IllegalArgumentException("unknown property: " + key);
        }
        text.append("  ").append(key).append(": ").append(value).append('\n');
      }
      reader.dispose();
      System.out.print(text);
    }
    finally {
      stream.close();
    }
  }

  /** The JPEG quality for a formatOptions value, or null for the writer's default. */
  private static Float quality(String option) {
    if (option == null || option.equals("default")) {
      return null;
    }
    switch (option) {
      case "low": return 0.25f;
      case "normal": return 0.5f;
      case "high": return 0.75f;
      case "best": return 1.0f;
      default:
        float percent = Float.parseFloat(option);
        if (percent < 0 || percent > 100) {
          throw new IllegalArgumentException("bad formatOptions: " + option);
        }
        return percent / 100;
    }
  }

  /** Writes in as a JPEG to out, scaled so its longest side is max. */
  private static void resize(File in, int max, Float quality, File out) throws Exception {
    if (max < 1) {
      throw new IllegalArgumentException("bad size: " + max);
    }
    BufferedImage image = in.canRead() ? ImageIO.read(in) : null;
    if (image == null) {
      throw new IllegalArgumentException("cannot read image " + in);
    }
    int w = image.getWidth();
    int h = image.getHeight();
    int nw = w >= h ? max : Math.max(1, (int) Math.round((double) w * max / h));
    int nh = h >= w ? max : Math.max(1, (int) Math.round((double) h * max / w));

    BufferedImage scaled = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = scaled.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.drawImage(image, 0, 0, nw, nh, Color.WHITE, null);
    g.dispose();

    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    if (quality != null) {
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(quality);
    }
    out.delete();
    ImageOutputStream stream = ImageIO.createImageOutputStream(out);
    if (stream == null) {
      throw new IllegalArgumentException("cannot write " + out);
    }
    try {
      writer.setOutput(stream);
      writer.write(null, new IIOImage(scaled, null, null), param);
    }
    finally {
      stream.close();
      writer.dispose();
    }
    System.out.println(in.getPath());
    System.out.println("  " + out.getPath());
  }
}
