/*
 * Writes the image held in slot 1 of a frame array to a TIFF file on a SwingWorker background
 * thread. saveTiff converts the image with the ICC profile and picks a TIFFImageWriter. It then
 * builds a TIFFDirectory from the default metadata, adding model, resolution, software, save time,
 * an optional EXIF sub-directory and up to three custom double tags, and writes the image with
 * that metadata. Cancellation is checked between steps, and each check is followed by a fixed
 * progress checkpoint. An IO failure cancels the worker instead of throwing, so done reports it as
 * a cancellation; done also clears the fields after any outcome.
 */
package unnamed;

import talbeVik.AppLog;

import com.github.jaiimageio.plugins.tiff.BaselineTIFFTagSet;
import com.github.jaiimageio.plugins.tiff.EXIFParentTIFFTagSet;
import com.github.jaiimageio.plugins.tiff.EXIFTIFFTagSet;
import com.github.jaiimageio.plugins.tiff.TIFFDirectory;
import com.github.jaiimageio.plugins.tiff.TIFFField;
import com.github.jaiimageio.plugins.tiff.TIFFImageWriteParam;
import com.github.jaiimageio.plugins.tiff.TIFFTag;
import com.github.jaiimageio.impl.plugins.tiff.TIFFIFD;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.SwingWorker;

public class TiffFrameSaver extends SwingWorker <File,Object>
{
private String filePath;
private double iso;
private int dpi;
private Object [] frameData;
private String iccProfile;
private String instrument;
private double exposure;
private String timeShot;
/**
 * Holds the kFactors argument. Only its first three values are written, as custom tags.
 */
private double[] cbgValues;

    public TiffFrameSaver (String filePath, String iccProfile, int dpi, Object [] imageData, String sourceInfo, String sourceFolder, String infoPrefix, String timeShot, double iso, String instrument, double exposure, double [] red, double [] green, double [] blue, double[] redGain, double [] greenGain, double[] hueFactors, boolean showLast, boolean toneBar, double[] kFactors)
    {
        this.filePath=filePath;
        this.iccProfile=iccProfile;
        this.dpi=dpi;
        this.frameData=imageData;
        // Only index 1 of imageData is read. A null image cancels the worker before it runs, so
        // saveTiff never executes and done logs a cancellation.
        if (frameData[1]==null)
            cancel(true);
        this.timeShot=timeShot;
        this.iso=iso;
        this.instrument=instrument;
        this.exposure=exposure;
        this.cbgValues=kFactors;

    }
   

    protected File saveTiff()
    {

        if (isCancelled())
        {
            return null;
        }
        // Progress moves through fixed checkpoints. Math.min(x, 100) keeps each within the 0 to
        // 100 range that setProgress allows.
        setProgress(Math.min(1, 100));
        
        AppLog.log("TIFF FRAME SAVER: "+filePath+" : starting...");
        File f=new File(filePath);

        BufferedImage sourceImage=(BufferedImage)frameData[1];
        if (isCancelled())
            return null;
        // The frame array is dropped as soon as its image is taken, ahead of the profile
        // conversion; done clears the field again.
        frameData=null;
        BufferedImage finalImage=IccProfiles.applyProfile(sourceImage, iccProfile);
        AppLog.log("TIFF FRAME SAVER: "+filePath+" : ICC profile applied");

        if (isCancelled()) 
        {
        return null;
        }
        setProgress(Math.min(10, 100));

        AppLog.log("TIFF FRAME SAVER: "+filePath+" : creating writer...");
        IIOMetadata newMeta=null;
        ImageOutputStream ios=null;
        ImageWriter image_writer=null;
        try
        {
            ImageTypeSpecifier type=new ImageTypeSpecifier(finalImage);
            // The stream is opened before the writer is chosen. A cancel at the next check
            // therefore returns with the stream open, and the finally block closes it.
            ios= ImageIO.createImageOutputStream(f);
            if (isCancelled())
            {
                return null;
            }
            setProgress(Math.min(15, 100));
            // The first TIFFImageWriter found is kept. The cast on the next line needs that
            // writer's default param to be a TIFFImageWriteParam.
            Iterator<ImageWriter> it=ImageIO.getImageWritersByFormatName("TIFF");
            while (it.hasNext())
            {
                image_writer=it.next();
                if (image_writer instanceof TIFFImageWriter)
                    break;
            }
            TIFFImageWriteParam writeParam=(TIFFImageWriteParam)image_writer.getDefaultWriteParam();
            writeParam.setDestinationType(type);

            if (isCancelled())
            {

                return null;
            }
            setProgress(Math.min(25, 100));
            AppLog.log("TIFF FRAME SAVER: "+filePath+" : creating metadata...");

            // The directory starts from the writer's default metadata for this image type, so
            // every field added below sits beside those defaults. createFromMetadata reports
            // metadata it cannot read with an IIOInvalidTreeException, which the IOException catch
            // receives.
            TIFFDirectory dir=TIFFDirectory.createFromMetadata(image_writer.getDefaultImageMetadata(type, writeParam));
            BaselineTIFFTagSet tags_set=BaselineTIFFTagSet.getInstance();

            if (isCancelled())
            {

            return null;
            }
            setProgress(Math.min(30, 100));
             // The Model field is added only when the instrument is not null.
             if (instrument!=null)
             {
                TIFFField modelField=new TIFFField(tags_set.getTag(BaselineTIFFTagSet.TAG_MODEL), TIFFTag.TIFF_ASCII, 1, new String[]{instrument});
                dir.addTIFFField(modelField);
                modelField=null;
             }
            // Setting the unit to inches makes the X and Y resolutions below read as dots per
            // inch.
            TIFFField resolutionUnitField=new TIFFField(tags_set.getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT), TIFFTag.TIFF_SHORT, 1, new char[]{BaselineTIFFTagSet.RESOLUTION_UNIT_INCH});
            dir.addTIFFField(resolutionUnitField);
            resolutionUnitField=null;
            // One rational from intToRational serves as both the X and the Y resolution.
            long [] dpi_array=LongArrayConverter.intToRational(dpi);
            TIFFField xResolutionField=new TIFFField(tags_set.getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, new long[][]{dpi_array});
            dir.addTIFFField(xResolutionField);
            TIFFField yResolutionField=new TIFFField(tags_set.getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, new long[][]{dpi_array});
            dpi_array=null;
            dir.addTIFFField(yResolutionField);
            xResolutionField=null;
            yResolutionField=null;
            // The EXIF parent tag set is registered on the directory so that the EXIF IFD pointer
            // field added below belongs to a known tag set.
            EXIFParentTIFFTagSet exif_set=EXIFParentTIFFTagSet.getInstance();
            dir.addTagSet(exif_set);
            // The EXIF sub-directory is built only when at least one of exposure, ISO or capture
            // time has a value. For the two numbers, zero counts as having no value.
            if (exposure!=0|| iso!=0|| timeShot!=null)
            {
                AppLog.log("TIFF FRAME SAVER: "+filePath+" : creating EXIF...");
                long [] exposureHolder=LongArrayConverter.doubleToRational(exposure);
                // ISO is narrowed to short here and then to char in createExifDirectory. Together
                // these keep whole values from 0 to 65535: 40000 becomes -25536 as a short and
                // 40000 again as a char. Any fraction is dropped.
                TIFFDirectory exif_metadata=createExifDirectory((short)iso, exposureHolder, timeShot);
                exposureHolder=null;
                // Attaching the EXIF directory through the pointer tag makes it a sub-IFD of the
                // main image directory.
                TIFFField exifDir=new TIFFField(exif_set.getTag(EXIFParentTIFFTagSet.TAG_EXIF_IFD_POINTER) ,TIFFTag.TIFF_LONG, 1, exif_metadata );
                dir.addTIFFField(exifDir);
                exifDir=null;
                exif_metadata=null;
            }

            if (isCancelled())
            {

            return null;
            }
            setProgress(Math.min(35, 100));
            TIFFField software_tag=new TIFFField(tags_set.getTag(BaselineTIFFTagSet.TAG_SOFTWARE), TIFFTag.TIFF_ASCII, 1, new String[]{"Astro Pixel Processor by Example Software - version 1.083-beta4.2"});
            dir.addTIFFField(software_tag);
            software_tag=null;
            // DateTime receives the save time in UTC as yyyy-MM-dd HH:mm:ss. The capture time,
            // when one is given, goes to the EXIF DateTimeOriginal field instead.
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

            TIFFField timeStamp1=new TIFFField(tags_set.getTag(BaselineTIFFTagSet.TAG_DATE_TIME), TIFFTag.TIFF_ASCII, 1, new String[]{time3});  
            time3=null;
            dir.addTIFFField(timeStamp1);
            timeStamp1=null;
            
 
            // custom tags 10001-10003 hold up to three CBG values
            if (cbgValues != null) 
            {
                int customTiffTagNumber = 0;
                String tagNameTemp = null;
                int TIFFKey = -1;
                TIFFTag tag = null;
                TIFFField field = null;
                // Each tag's name and key follow the array position: index 0 becomes CBG-1 with
                // key 10001, and index 2 becomes CBG-3 with key 10003. An index of 3 or more is
                // left without a key and skipped by the continue.
                for (int i = 0; i < cbgValues.length; ++i) 
                {
                    customTiffTagNumber = i + 1;
                    tagNameTemp = "CBG-" + customTiffTagNumber;
                    TIFFKey = -1;
                    if (i == 0) 
                    {
                        TIFFKey = 10001;
                    }
                    else if (i == 1) 
                    {
                        TIFFKey = 10002;
                    }
                    else if (i == 2) 
                    {
                        TIFFKey = 10003;
                    }
                    if (TIFFKey == -1) continue;
                    // The tag accepts the DOUBLE type (code 12) used for the field, so that the
                    // double[] payload matches.
                    tag = new TIFFTag(tagNameTemp, TIFFKey, 1 << TIFFTag.TIFF_DOUBLE);
                    field = new TIFFField(tag, TIFFTag.TIFF_DOUBLE, 1, new double[] { cbgValues[i] });
                    dir.addTIFFField(field);
                    tag = null;
                    field = null;
                    tagNameTemp = null;
                }
            }
            // The directory is turned back into metadata only after every field has been added.
            newMeta=dir.getAsMetadata();
            dir=null;
            tags_set=null;
            exif_set=null;
      
            if (isCancelled())
            {

               return null;
            }
            setProgress(Math.min(40, 100));

            AppLog.log("TIFF FRAME SAVER: "+filePath+" : writing...");

            image_writer.setOutput(ios);

            // Writes the image with no thumbnails and the built metadata. No write param is passed
            // to this call.
            image_writer.write(new IIOImage (finalImage, null, newMeta));
            finalImage=null;
            newMeta=null;
            // Closing, disposing and nulling here leaves the finally block with nothing to release
            // twice.
            ios.close();
            ios=null;
            image_writer.dispose();
            image_writer=null;

            setProgress(Math.min(95, 100));
        }
        catch (IOException e)
        {
            AppLog.log("TIFF FRAME SAVER: "+filePath+" : encountered an IO Exception "+e);
            // An IO failure cancels the worker instead of throwing, so the method returns null and
            // done logs a cancellation rather than an execution failure.
            cancel(true);
        }
        finally
        {
            // This block runs on every exit from the try, including early cancellation returns, so
            // an opened stream and writer are released.
            if (image_writer!=null)
                image_writer.dispose();
            if (ios!=null)
            {
                try
                {
                    ios.close();
                }
                catch (IOException e)
                {
                    AppLog.log("TIFF FRAME SAVER: "+filePath+" : encountered an IO Exception "+e);
                }
            }
        }

        // This check also catches the cancel set by the IOException handler.
        if (isCancelled())
        {
            return null;
        }
        setProgress(Math.min(100, 100));
        newMeta=null;
        return f;
    }
    /**
     * Runs on the event dispatch thread after the background work. get either returns or throws,
     * and the exception type selects the log line; only an ExecutionException is also reported.
     */
    @Override
    public void done()
    {
        try
        {
            get();
            AppLog.log("TIFF FRAME SAVER: "+filePath+" : finished successfully");
        }
        catch (InterruptedException is)
        {
            AppLog.log("TIFF FRAME SAVER: "+filePath+" : was interrupted");
        }
        catch (ExecutionException ee)
        {
            AppLog.log("TIFF FRAME SAVER: "+filePath+" :  encountered an Execution Exception ");
            ErrorReporter.report(ee, new String("TiffImageSaver"));
        }
        catch (CancellationException ce)
        {
            AppLog.log("TIFF FRAME SAVER: "+filePath+" :  was cancelled");
        }
        filePath=null;
        frameData=null;
        timeShot=null;
        instrument=null;
    }





     /**
      * Builds a standalone EXIF IFD whose parent is the EXIF pointer tag. Only fields with values
      * are added: ISO when it is non-zero, exposure when its rational array is not null, and
      * DateTimeOriginal when the capture time is neither null nor N/A.
      */
     private static TIFFDirectory createExifDirectory (short isoA, long [] exposureA, String timeShotA) 
       {
    EXIFTIFFTagSet exif = EXIFTIFFTagSet.getInstance();
    ArrayList tagSets = new ArrayList();
    tagSets.add(exif);

    // Create a node to represent the EXIF dir
    TIFFTag exifParentTag =
      EXIFParentTIFFTagSet.getInstance().
      getTag(EXIFParentTIFFTagSet.TAG_EXIF_IFD_POINTER);
    TIFFDirectory exifDirectory = new TIFFIFD(tagSets, exifParentTag);
    

    // Add ISO speed, exposure time and original capture time where known
    if (isoA!=0)
    {
        TIFFField isoSpeedField = new TIFFField
          (exif.getTag(EXIFTIFFTagSet.TAG_ISO_SPEED_RATINGS),
           TIFFTag.TIFF_SHORT, 1, new char[] { (char) isoA });
           isoA=0;

    exifDirectory.addTIFFField(isoSpeedField);
    isoSpeedField=null;}
    
    if (exposureA!=null)
    {
        TIFFField exposureField = new TIFFField
          (exif.getTag(EXIFTIFFTagSet.TAG_EXPOSURE_TIME),
           TIFFTag.TIFF_RATIONAL, 1, new long[][] { exposureA });
           exposureA=null;
    exifDirectory.addTIFFField(exposureField);
           exposureField=null;}
    else
        exposureA=null;
    if (timeShotA!=null)
    {
        // The text N/A marks an unknown capture time, so no DateTimeOriginal field is added.
        if (timeShotA.equals("N/A"))
            timeShotA=null;
        else
        {
            TIFFField timeShotField=new TIFFField
                (exif.getTag(EXIFTIFFTagSet.TAG_DATE_TIME_ORIGINAL),
                    TIFFTag.TIFF_ASCII, 1, new String[]{timeShotA});
                    timeShotA=null;
            exifDirectory.addTIFFField(timeShotField);
            timeShotField=null;
        }
    }
    timeShotA=null;
    exifParentTag=null;
    exif = null;
   tagSets = null;
   return exifDirectory;
  }
  

    /**
     * Runs saveTiff on the worker thread. A null result means a cancellation or an IO failure.
     */
    @Override
    protected File doInBackground()
    {
        return saveTiff();
    }
  
}
