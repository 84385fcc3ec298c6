/*
 * The library's example: a ThumbnailSource that paints a few shapes and a caption, its thumbnail
 * from ThumbnailGenerator written to the file named by the first argument, then parsed back.
 */
import com.tf.ole.property.thumbnail.ThumbnailClipData;
import com.tf.ole.property.thumbnail.ThumbnailGenerator;
import com.tf.ole.property.thumbnail.ThumbnailSource;
import com.tf.ole.property.variant.ClipData;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class ThumbnailExample implements ThumbnailSource {

	public void paint(Graphics2D g2d) {
		g2d.drawRect(10, 10, 100, 60);
		g2d.fillOval(30, 20, 40, 40);
		g2d.drawString("Thumbnail", 15, 90);
	}

	public Dimension getThumbnailSize() {
		return new Dimension(120, 100);
	}

	public Dimension getPreferredSize() {
		return new Dimension(240, 200);
	}

	public static void main(String[] args) throws Exception {
		File file = new File(args[0]);
		ClipData thumbnail = ThumbnailGenerator.generate(new ThumbnailExample());
		FileOutputStream out = new FileOutputStream(file);
		out.write(thumbnail.toByteArray());
		out.close();

		byte[] bytes = Files.readAllBytes(file.toPath());
		ClipData parsed = ClipData.parse(bytes, 0, bytes.length, null);
		System.out.println("file: " + file + ", " + bytes.length + " bytes");
		System.out.println("format id: " + ThumbnailClipData.getFormatId(parsed));
		System.out.println("clip bytes: " + ThumbnailClipData.getClipBytes(parsed).length);
	}
}
