package com.belbelor.jj2000;

import android.graphics.Bitmap;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReadParamJava;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jj2000.j2k.codestream.HeaderInfo;
import jj2000.j2k.codestream.reader.BitstreamReaderAgent;
import jj2000.j2k.codestream.reader.HeaderDecoder;
import jj2000.j2k.decoder.DecoderSpecs;
import jj2000.j2k.entropy.decoder.EntropyDecoder;
import jj2000.j2k.image.DataBlkInt;
import jj2000.j2k.image.ImgDataConverter;
import jj2000.j2k.image.invcomptransf.InvCompTransf;
import jj2000.j2k.quantization.dequantizer.Dequantizer;
import jj2000.j2k.roi.ROIDeScaler;
import jj2000.j2k.util.ISRandomAccessIO;
import jj2000.j2k.wavelet.synthesis.InverseWT;

/**
 * Decodifica una imagen JPEG 2000 (fichero JP2 o codestream J2K, como la foto del DG2 del DNIe)
 * a un Bitmap ARGB_8888.
 * <p>
 * Usa directamente la cadena de decodificacion jj2000 (cabecera, lector del codestream,
 * decodificador entropico, ROI, decuantificador, ondicula inversa, conversion a enteros y
 * transformacion de color inversa), sin los plug-ins de ImageIO ni java.awt. Las cajas JP2 se
 * recorren aqui solo para encontrar el codestream (caja jp2c). Con un componente la imagen es en
 * grises; con tres o mas se toman los tres primeros como R, G y B.
 * </p>
 */
public class J2kStreamDecoder
{
	private static final int JP2_SIGNATURE_BOX = 0x6A502020; // "jP  "
	private static final int JP2_CODESTREAM_BOX = 0x6A703263; // "jp2c"

	/** Ancho de la ultima imagen decodificada. */
	private int width;
	/** Alto de la ultima imagen decodificada. */
	private int height;

	/**
	 * Decodifica la imagen.
	 * @param in Flujo con el fichero JP2 o el codestream J2K.
	 * @return Bitmap con la imagen.
	 * @throws IOException Si los datos no son JPEG 2000 o estan danados.
	 */
	public Bitmap decode(InputStream in) throws IOException
	{
		final int[] pixels = decodePixels(readAll(in));
		return Bitmap.createBitmap(pixels, this.width, this.height, Bitmap.Config.ARGB_8888);
	}

	/** Decodifica y devuelve los pixeles ARGB por filas; deja el tamano en width y height. */
	private int[] decodePixels(byte[] data) throws IOException
	{
		final byte[] codestream = findCodestream(data);

		final ISRandomAccessIO in = new ISRandomAccessIO(new ByteArrayInputStream(codestream));
		// Parametros por defecto: resolucion maxima y todos los bytes.
		final J2KImageReadParamJava param = new J2KImageReadParamJava();
		final HeaderInfo hi = new HeaderInfo();
		final HeaderDecoder hd = new HeaderDecoder(in, param, hi);

		final int nComp = hd.getNumComps();
		final int[] depth = new int[nComp];
		for (int c = 0; c < nComp; c++)
		{
			depth[c] = hd.getOriginalBitDepth(c);
		}
		final DecoderSpecs decSpec = hd.getDecoderSpecs();

		final BitstreamReaderAgent breader = BitstreamReaderAgent.createInstance(in, hd, param, decSpec, false, hi);
		final EntropyDecoder entdec = hd.createEntropyDecoder(breader, param);
		final ROIDeScaler roids = hd.createROIDeScaler(entdec, param, decSpec);
		final Dequantizer deq = hd.createDequantizer(roids, depth, decSpec);
		final InverseWT invWT = InverseWT.createInstance(deq, decSpec);
		invWT.setImgResLevel(breader.getImgRes());
		final ImgDataConverter converter = new ImgDataConverter(invWT, 0);
		final InvCompTransf ictransf = new InvCompTransf(converter, decSpec, depth);

		this.width = ictransf.getImgWidth();
		this.height = ictransf.getImgHeight();

		// Planos de 8 bits de los componentes usados (1 en grises, 3 en color).
		final int used = nComp >= 3 ? 3 : 1;
		final int[][] planes = new int[used][];
		final int[] planeW = new int[used];
		final int[] planeH = new int[used];
		for (int c = 0; c < used; c++)
		{
			planeW[c] = ictransf.getCompImgWidth(c);
			planeH[c] = ictransf.getCompImgHeight(c);
			planes[c] = new int[planeW[c] * planeH[c]];
		}

		// Recorre los mosaicos en orden de barrido.
		final int nTiles = ictransf.getNumTiles();
		ictransf.setTile(0, 0);
		for (int t = 0; t < nTiles; t++)
		{
			if (t > 0)
			{
				ictransf.nextTile();
			}
			final int tIdx = ictransf.getTileIdx();
			for (int c = 0; c < used; c++)
			{
				final int subsX = ictransf.getCompSubsX(c);
				final int subsY = ictransf.getCompSubsY(c);
				// Posicion del mosaico dentro del plano del componente.
				final int x0 = ictransf.getCompULX(c) - (ictransf.getImgULX() + subsX - 1) / subsX;
				final int y0 = ictransf.getCompULY(c) - (ictransf.getImgULY() + subsY - 1) / subsY;
				final int tw = ictransf.getTileCompWidth(tIdx, c);
				final int th = ictransf.getTileCompHeight(tIdx, c);

				DataBlkInt blk = new DataBlkInt(0, 0, tw, th);
				blk = (DataBlkInt) ictransf.getInternCompData(blk, c);

				// Muestras con signo centradas en 0: se desplazan al rango de la profundidad
				// original y se llevan a 8 bits.
				final int bits = depth[c];
				final int shift = hd.isOriginalSigned(c) ? 0 : 1 << (bits - 1);
				final int max = (int) ((1L << bits) - 1);
				final int[] src = blk.getDataInt();
				for (int y = 0; y < th; y++)
				{
					int s = blk.offset + y * blk.scanw;
					int d = (y0 + y) * planeW[c] + x0;
					for (int x = 0; x < tw; x++)
					{
						int v = src[s++] + shift;
						v = v < 0 ? 0 : (v > max ? max : v);
						planes[c][d++] = bits == 8 ? v : (int) (((long) v * 255 + max / 2) / max);
					}
				}
			}
		}

		// Composicion ARGB (un componente submuestreado se amplia por vecino mas proximo).
		final int[] pixels = new int[this.width * this.height];
		for (int y = 0; y < this.height; y++)
		{
			for (int x = 0; x < this.width; x++)
			{
				final int r = sample(planes[0], planeW[0], planeH[0], x, y);
				final int g = used == 3 ? sample(planes[1], planeW[1], planeH[1], x, y) : r;
				final int b = used == 3 ? sample(planes[2], planeW[2], planeH[2], x, y) : r;
				pixels[y * this.width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
			}
		}
		return pixels;
	}

	private int sample(int[] plane, int pw, int ph, int x, int y)
	{
		if (pw == this.width && ph == this.height)
		{
			return plane[y * pw + x];
		}
		return plane[(y * ph / this.height) * pw + (x * pw / this.width)];
	}

	/**
	 * Devuelve el codestream: los datos tal cual si empiezan por SOC (FF4F), o el contenido de la
	 * caja jp2c si son un fichero JP2.
	 */
	private static byte[] findCodestream(byte[] d) throws IOException
	{
		if (d.length >= 2 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0x4F)
		{
			return d;
		}
		if (d.length < 12 || readInt(d, 4) != JP2_SIGNATURE_BOX)
		{
			throw new IOException("Los datos no son JPEG 2000");
		}
		int pos = 0;
		while (pos + 8 <= d.length)
		{
			long boxLen = readInt(d, pos) & 0xFFFFFFFFL;
			final int type = readInt(d, pos + 4);
			int header = 8;
			if (boxLen == 1)
			{
				if (pos + 16 > d.length)
				{
					break;
				}
				boxLen = ((long) readInt(d, pos + 8) << 32) | (readInt(d, pos + 12) & 0xFFFFFFFFL);
				header = 16;
			}
			else if (boxLen == 0)
			{
				boxLen = d.length - pos;
			}
			if (boxLen < header || pos + boxLen > d.length)
			{
				// Caja truncada: si es el codestream se toma lo que haya.
				boxLen = d.length - pos;
			}
			if (type == JP2_CODESTREAM_BOX)
			{
				final byte[] cs = new byte[(int) boxLen - header];
				System.arraycopy(d, pos + header, cs, 0, cs.length);
				return cs;
			}
			pos += (int) boxLen;
		}
		throw new IOException("Fichero JP2 sin codestream");
	}

	private static int readInt(byte[] d, int off)
	{
		return ((d[off] & 0xFF) << 24) | ((d[off + 1] & 0xFF) << 16) | ((d[off + 2] & 0xFF) << 8) | (d[off + 3] & 0xFF);
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
		{
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
