/*
 * Writes the image held in slot 1 of a frame array to a PNG file on a SwingWorker background
 * thread. doInBackground calls savePng, which converts the image with the ICC profile and picks a
 * PNG writer. It then sets compression, merges text entries and pixel-size metadata into the
 * writer's default metadata, embeds the profile and writes. Cancellation is checked between these
 * steps, and each check is followed by a fixed progress checkpoint. done then runs on the event
 * dispatch thread: get classifies the outcome for the log, and the fields are cleared afterwards.
 */
package unnamed;

import talbeVik.AppLog;

import com.sun.imageio.plugins.png.PNGImageWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.SwingWorker;

public class PngFrameSaver extends SwingWorker <File,Object>
{
private String filePath;
private int compressionQuality;
private int dpi;
private Object [] frameData;
private String iccProfile;
private String timeShot;
private String instrument;
private double exposure;
private double iso;

    public PngFrameSaver (String filePath, int compressionQuality, String iccProfile, int dpi, Object [] imageData, String sourceInfo, String sourceFolder, String infoPrefix, String timeShot, double iso, String instrument, double exposure, double [] red, double [] green, double [] blue, double[] redGain, double [] greenGain, double[] hueFactors, boolean showLast, boolean toneBar)
    {
        this.filePath=filePath;
        this.compressionQuality=compressionQuality;
        this.iccProfile=iccProfile;
        this.dpi=dpi;
        this.frameData=imageData;
        // Only index 1 of imageData is read. If it is null, the worker is cancelled before it is
        // ever executed, so the background save does not run and done logs a cancellation.
        if (frameData[1]==null)
            cancel(true);
        this.timeShot=timeShot;
        this.iso=iso;
        this.instrument=instrument;
        this.exposure=exposure;
    }
    /**
     * Cancellation is checked between steps and yields null. An IOException is logged and
     * rethrown unchecked, so done reports the failure instead of a finished save.
     */
    protected File savePng()
    {

        if (isCancelled())
            return null;
        // Progress values are fixed checkpoints from 1 to 100. Math.min(x, 100) keeps each one
        // inside the 0 to 100 range that setProgress accepts.
        setProgress(Math.min(1, 100));

        AppLog.log("PNG FRAME SAVER: "+filePath+" : starting...");
        File f= new File(filePath);

        if (isCancelled())
            return null;
        setProgress(Math.min(5, 100));
        // A value other than a BufferedImage in slot 1 fails this cast with a ClassCastException,
        // which done receives wrapped in an ExecutionException.
        BufferedImage final_image=(BufferedImage)frameData[1];
        if (isCancelled())
            return null;
        setProgress(Math.min(35, 100));
        // The profiled image replaces final_image, so the type specifier, metadata and written
        // pixels below all come from the converted image.
        final_image=IccProfiles.applyProfile(final_image, iccProfile);
        AppLog.log("PNG FRAME SAVER: "+filePath+" : ICC profile applied");
        if (isCancelled())
        {
            return null;
        }
        setProgress(Math.min(40, 100));
        IIOMetadata metas=null;
        ImageOutputStream ios=null;
        ImageWriter image_writer=null;
        try
        {

            AppLog.log("PNG FRAME SAVER: "+filePath+" : creating writer...");
            ImageTypeSpecifier type=new ImageTypeSpecifier(final_image);
            ios= ImageIO.createImageOutputStream(f);
            // Stops at the first writer that is a PNGImageWriter. If none matches, image_writer is
            // left at the last writer the iterator returned.
            Iterator<ImageWriter> it=ImageIO.getImageWritersByFormatName("png");
            while (it.hasNext())
            {
                image_writer=it.next();
                if (image_writer instanceof PNGImageWriter)
                    break;
            }
            if (isCancelled())
            {

                return null;
            }
            setProgress(Math.min(50, 100));
                ImageWriteParam writeParam=image_writer.getDefaultWriteParam();
                writeParam.setDestinationType(type);
                // Compression quality arrives as a percent, so 80 becomes 0.8f. It is set only
                // when the writer reports compression support, because setCompressionMode throws
                // otherwise.
                if (writeParam.canWriteCompressed())
                {
                    writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    writeParam.setCompressionQuality((float)compressionQuality/100);
                }
                // The default metadata for this type and param is the base that the tEXt tree and
                // the dimension tree are merged into.
                metas=image_writer.getDefaultImageMetadata(type, writeParam);
                // text entries written into the PNG tEXt chunk
                IIOMetadataNode metaNode = new IIOMetadataNode("tEXtEntry");
                metaNode.setAttribute("keyword", "Software");
                metaNode.setAttribute("value", "Astro Pixel Processor by Example Software - version 1.083-beta4.2");
                IIOMetadataNode metaNode2 = new IIOMetadataNode("tEXtEntry");
                metaNode2.setAttribute("keyword", "Source");
                metaNode2.setAttribute("value", instrument);
                IIOMetadataNode metaNode3 = new IIOMetadataNode("tEXtEntry");
                metaNode3.setAttribute("keyword", "Instrument");
                metaNode3.setAttribute("value", instrument);
                IIOMetadataNode metaNode4 = new IIOMetadataNode("tEXtEntry");
                metaNode4.setAttribute("keyword", "ISO/gain");
                metaNode4.setAttribute("value", Double.toString(iso));
                IIOMetadataNode metaNode5 = new IIOMetadataNode("tEXtEntry");
                metaNode5.setAttribute("keyword", "Exposure");
                metaNode5.setAttribute("value", Double.toString(exposure));
                // The creation time is the current time in UTC, formatted as yyyy-MM-dd and
                // HH:mm:ss and joined by a space. substring(0, 10) keeps the whole ten-character
                // date.
                TimeZone tim=TimeZone.getTimeZone("UTC");
                DateFormat forms=new SimpleDateFormat("yyyy-MM-dd");
                DateFormat forms2=new SimpleDateFormat("HH:mm:ss");
                forms.setTimeZone(tim);
                forms2.setTimeZone(tim);
                Date d=new Date();
                String time1=forms.format(d).substring(0, 10);
                String time2=forms2.format(d);
                String time3=time1+" "+time2;
                d=null;
                tim=null;
                forms=null;
                forms2=null;
                time1=null;
                time2=null;
                IIOMetadataNode metaNode6 = new IIOMetadataNode("tEXtEntry");
                metaNode6.setAttribute("keyword", "Creation Time");
                metaNode6.setAttribute("value", time3);
                IIOMetadataNode metaNode7= new IIOMetadataNode("tEXtEntry");
                metaNode7.setAttribute("keyword", "Time Shot");
                metaNode7.setAttribute("value", timeShot);


                // Every entry sits under one tEXt node. Software, ISO/gain, Exposure and Creation
                // Time are added in every case.
                IIOMetadataNode metaNode8 = new  IIOMetadataNode("tEXt");
                metaNode8.appendChild(metaNode);
                // An unknown instrument or time shot gets no entry: a null value cannot be written.
                if (instrument!=null)
                {
                    metaNode8.appendChild(metaNode2);
                    metaNode8.appendChild(metaNode3);
                }
                metaNode8.appendChild(metaNode4);
                metaNode8.appendChild(metaNode5);
                metaNode8.appendChild(metaNode6);
                if (timeShot!=null)
                    metaNode8.appendChild(metaNode7);
                metaNode=null;
                metaNode2=null;
                metaNode3=null;
                metaNode4=null;
                metaNode5=null;
                metaNode6=null;
                metaNode7=null;
                time3=null;

            if (isCancelled())
            {

            return null;
            }
            setProgress(Math.min(65, 100));
            // Merging under the native PNG format name attaches the tEXt node to the default
            // metadata. A rejected tree raises IIOInvalidTreeException, which is an IOException
            // and so reaches the catch below.
            IIOMetadataNode metaHolder = new IIOMetadataNode("javax_imageio_png_1.0");
            metaHolder.appendChild(metaNode8);
            metaNode8=null;
            metas.mergeTree("javax_imageio_png_1.0", metaHolder);
            metaHolder=null;

            // dpi becomes dots per millimetre: 300 dpi gives 300 / 25.4 ≈ 11.81. The same value is
            // written to both the horizontal and vertical pixel-size attributes.
            final double dotsPerMm = dpi / 25.4;
            IIOMetadataNode dim = new IIOMetadataNode("HorizontalPixelSize");
            dim.setAttribute("value", Double.toString(dotsPerMm));

            IIOMetadataNode dim2 = new IIOMetadataNode("VerticalPixelSize");
            dim2.setAttribute("value", Double.toString(dotsPerMm));

            IIOMetadataNode size = new IIOMetadataNode("Dimension");
            size.appendChild(dim);
            size.appendChild(dim2);

            // The pixel size goes through the format-neutral tree, which is merged under its own
            // format name.
            IIOMetadataNode metaHolder2 = new IIOMetadataNode("javax_imageio_1.0");
            metaHolder2.appendChild(size);
            dim=null;
            dim2=null;
            size=null;
            metas.mergeTree("javax_imageio_1.0", metaHolder2);
            metaHolder2=null;


            if (isCancelled())
            {

            return null;
            }
            setProgress(Math.min(90, 100));
            // The profile is embedded after both merges, and the returned metadata replaces metas
            // before the write.
            metas=IccProfiles.embedProfile(metas , iccProfile);

            AppLog.log("PNG FRAME SAVER: "+filePath+" : writing...");
            // The writer receives its output stream only now, just before writing.
            image_writer.setOutput(ios);

            // writeParam is passed so that the destination type and compression settings take effect.
            image_writer.write(null, new IIOImage(final_image, null, metas), writeParam);
            final_image=null;
            metas=null;
            // Closing, disposing and nulling here leaves nothing for the finally block to release
            // a second time.
            ios.close();
            ios=null;
            image_writer.dispose();
            image_writer=null;
        }
        catch (IOException e)
        {
            AppLog.log("PNG FRAME SAVER: "+filePath+" : encountered IO exception "+e);
            throw new RuntimeException(e);
        }
        finally
        {
            // This block runs on every exit from the try, including the early cancellation
            // returns, so a stream or writer that was opened is always released.
            if (image_writer!=null)
                image_writer.dispose();
            if (ios!=null)
            {
                try
                {
                    ios.close();
                }
                catch (IOException e2)
                {
                    // the stream is only being released here
                }
            }
        }
         final_image=null;
         metas=null;

        // A cancel that arrives during the write still makes the method return null, even though
        // the file is already on disk.
        if (isCancelled())
            return null;
        setProgress(Math.min(100, 100));
        return f;
    }
    /**
     * Runs on the event dispatch thread once the background work ends. get either returns normally
     * or throws, and the exception type decides the log line; only an ExecutionException is also
     * sent to ErrorReporter.
     */
    @Override
    public void done()
    {
        try
        {
            get();
            AppLog.log("PNG FRAME SAVER: "+filePath+" : finished successfully");
        }
        catch (InterruptedException is)
        {
            AppLog.log("PNG FRAME SAVER: "+filePath+" : was interrupted");
        }
        catch (ExecutionException ee)
        {
            AppLog.log("PNG FRAME SAVER: "+filePath+" :  encountered an Execution Exception ");
            ErrorReporter.report(ee, new String("PNGImageSaver"));
        }
        catch (CancellationException ce)
        {
            AppLog.log("PNG FRAME SAVER: "+filePath+" :  was cancelled");
        }
        // Clearing happens after every outcome, so the finished worker no longer holds the frame
        // array or the strings.
        filePath=null;
        frameData=null;
        timeShot=null;
        instrument=null;
    }
    /**
     * Runs on the worker thread. A null result means the save stopped at a cancellation check.
     */
    @Override
    protected File doInBackground()
    {
        return savePng();
    }

    
}
