/*
 * Saves a processed image as a JPEG file on a SwingWorker thread in two passes. saveFrame, run
 * from doInBackground, takes the image from payload[1], converts it with IccProfiles.applyProfile,
 * encodes it with the platform JPEG writer at the given quality and density into the file at
 * inputPath, then reads that file back, adds EXIF and TIFF fields and has ExifRewriter copy it
 * with those fields to filePath before deleting the intermediate file. Progress climbs from 1 to
 * 100 between the steps, and isCancelled checks between them stop the work early; read and write
 * failures are logged and cancel the worker instead of throwing. done runs afterwards, logs how
 * the worker ended, deletes the file at inputPath once more and drops the references held in
 * fields.
 */
package unnamed;

import talbeVik.AppLog;

import com.sun.imageio.plugins.jpeg.JPEGImageWriter;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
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
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.SwingWorker;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.w3c.dom.Element;

public class JpegFrameSaver extends SwingWorker<File, Void>{
    
    /**
     * Path of the finished JPEG, the file saveFrame returns on success.
     */
    private String filePath;
    /**
     * Path of the intermediate JPEG written by the image writer; it is read back for its metadata
     * and then deleted.
     */
    private String inputPath;
    /**
     * Percent quality; saveFrame divides by 100, so 90 becomes a compression quality of 0.9f.
     */
    private int quality;
    /**
     * Display name handed to IccProfiles.applyProfile; the strings it recognises are the ones that
     * select a profile.
     */
    private String iccProfileName;
    /**
     * Written both as the JFIF X and Y density and as the TIFF X and Y resolution in inches, so
     * the two records agree.
     */
    private int dpi;
    /**
     * Only index 1 is read, and it must hold the BufferedImage to save.
     */
    private Object[] payload;
    /**
     * Zero means no ISO tag is written.
     */
    private double isoValue;
    private String cameraModel;
    /**
     * Exposure time in seconds; zero means no exposure tag is written.
     */
    private double exposureTime;
    /**
     * Expected as a 19-character timestamp; "N/A" or any other length leaves the original date tag
     * out.
     */
    private String dateTimeOriginal;
    
    public JpegFrameSaver(String filePath, String inputPath, int quality, String iccProfileName, int dpi, Object[] 
            payload, String signedAstrometricSolutionString, String resultsString, String projection, String dateTimeOriginal, double isoValue, 
            String cameraModel, double exposureTime, double[] liveHistRedData, double[] liveHistGreenData, double[] liveHistBlueData,
            double[] liveHistRgbData, double[] rgbParameters, double[][] gradationCurve, boolean histogramTransformationInterpolationType,
            boolean starNetInput){
        
        this.filePath = filePath;
        this.inputPath = inputPath;
        this.quality = quality;
        this.iccProfileName = iccProfileName;
        this.dpi = dpi;
        this.payload = payload;
        // A missing image marks the worker cancelled before it runs, so saveFrame has nothing to
        // do and done takes its cancellation path.
        if(this.payload[1] == null) this.cancel(true);
        this.dateTimeOriginal = dateTimeOriginal;
        this.isoValue = isoValue;
        this.cameraModel = cameraModel;
        this.exposureTime = exposureTime;
        
    }
    
    protected File saveFrame() {
        
        if(isCancelled()) return null;
        // setProgress accepts only 0 to 100 and throws otherwise, so every value passed is clamped
        // to at most 100.
        setProgress(Math.min(1, 100));
        
        AppLog.log("JPEG FRAME SAVER: " + filePath + " : starting...");
        
        File fileOutput = new File(filePath);
        File fileInput = new File(inputPath);
        
        if(isCancelled()) return null;
        setProgress(Math.min(5, 100));
        
        // get payload
        BufferedImage histogramTransformedImage = (BufferedImage) payload[1];
        
        if(isCancelled()) return null;
        setProgress(Math.min(35, 100));
        
        // apply ICC profile
        BufferedImage selectedProfileImage = IccProfiles.applyProfile(histogramTransformedImage, iccProfileName);
        histogramTransformedImage = null;
        AppLog.log("JPEG FRAME SAVER: " + filePath + " : ICC profile applied");
        
        if(isCancelled()) return null;
        setProgress(Math.min(40, 100));
        
        // write image to temporary input file
        JPEGImageWriteParam writeParam;
        ImageTypeSpecifier typeSpecifier;
        IIOMetadata metadata;
        ImageOutputStream ios = null;
        ImageWriter imageWriter = null;
        try {
            
            AppLog.log("JPEG FRAME SAVER: " + filePath + " : creating writer...");
            
            // The type specifier is taken from the converted image so the default metadata matches
            // its colour model and band count.
            typeSpecifier = new ImageTypeSpecifier(selectedProfileImage);
            ios = ImageIO.createImageOutputStream(fileInput);
            // The loop stops at the first JPEGImageWriter; if none of the writers is one,
            // imageWriter is left holding the last writer returned.
            Iterator iterator = ImageIO.getImageWritersByFormatName("JPEG");
            while (iterator.hasNext()) { 
                imageWriter = (ImageWriter) iterator.next();
                if (imageWriter instanceof JPEGImageWriter) break;  
            }
            
            if(isCancelled()) return null;
            setProgress(Math.min(50, 100));
            
            writeParam = (JPEGImageWriteParam) imageWriter.getDefaultWriteParam();
            // setCompressionQuality only takes effect in MODE_EXPLICIT and throws
            // IllegalStateException in any other mode, so the mode is set first.
            writeParam.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
            writeParam.setCompressionQuality(quality / 100.0f);

            // The default metadata for a grey or colour image contains an app0JFIF node, which the
            // density edits below depend on.
            metadata = imageWriter.getDefaultImageMetadata(typeSpecifier, writeParam);
            
            Element tree = (Element) metadata.getAsTree("javax_imageio_jpeg_image_1.0");
            Element jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);
            // For example a dpi of 300 sets both densities to "300"; with resUnits 1 a reader
            // takes that as 300 dots per inch.
            jfif.setAttribute("Xdensity", Integer.toString(dpi));
            jfif.setAttribute("Ydensity", Integer.toString(dpi));
            jfif.setAttribute("resUnits", "1"); // density is dots per inch
            // Editing the DOM tree alone changes nothing in the metadata object, so the edited
            // tree is merged back before writing.
            metadata.mergeTree("javax_imageio_jpeg_image_1.0", tree);
            
            AppLog.log("JPEG FRAME SAVER: " + filePath + " : writing...");
            
            imageWriter.setOutput(ios);
            // No stream metadata or thumbnails are passed; the JFIF density travels in the image
            // metadata built above.
            imageWriter.write(null, new IIOImage(selectedProfileImage, null, metadata), writeParam);
            typeSpecifier = null;
            iterator = null;
            ios.close();
            ios = null;
            imageWriter.dispose();
            imageWriter = null;
            
        } catch (IOException ex) {
            
            AppLog.log("JPEG FRAME SAVER: " + filePath + " : encountered IO exception " + ex);
            // A file that was not written is not returned: the worker ends as cancelled.
            cancel(true);
            
        } finally {
            
            // Releases the writer and stream when an exception skipped the cleanup in the try
            // block; after a clean write both are already null.
            if(imageWriter != null) imageWriter.dispose();
            if(ios != null) try { ios.close(); } catch (IOException ex) { }
            
        }
        selectedProfileImage = null;
        
        if(isCancelled()) return null;
        setProgress(Math.min(65, 100));
        
        // copy metadata to output file
        TiffOutputSet exifOutputSet = null;
        OutputStream os = null;
        try {

            AppLog.log("JPEG FRAME SAVER: " + filePath + " : creating metadata...");
            
            // Reads back the file just written; the result is null when Imaging finds no metadata.
            JpegImageMetadata jpegImageMetadata = (JpegImageMetadata) Imaging.getMetadata(fileInput);
            if (null != jpegImageMetadata) {
                
                TiffImageMetadata exif = jpegImageMetadata.getExif();
                // getOutputSet copies any EXIF already in the file into a writable set so the
                // fields below are added to it, not written in its place.
                if (null != exif) exifOutputSet = exif.getOutputSet();
                exif = null;
                
            }
                
            jpegImageMetadata = null;

            // Without existing EXIF an empty set is started so the rest of the method can add to
            // it the same way in both cases.
            if (null == exifOutputSet) exifOutputSet = new TiffOutputSet();
            
            if(isCancelled()) return null;
            setProgress(Math.min(70, 100));

            TiffOutputDirectory exifDirectory = exifOutputSet.getOrCreateExifDirectory();
            
            if(isoValue != 0.0){
                
                // The ISO value is cast to short, so 800.0 becomes 800 and any fraction is
                // dropped.
                exifDirectory.add(ExifTagConstants.EXIF_TAG_ISO, (short) isoValue);
                
            }

            if(exposureTime != 0.0){
                
                // EXIF stores exposure time as a rational, so the double number of seconds is
                // converted before being added.
                RationalNumber exposure = LongArrayConverter.toRational(exposureTime);
                exifDirectory.add(ExifTagConstants.EXIF_TAG_EXPOSURE_TIME, exposure);
                exposure = null;
                
            }
            
            if(isCancelled()) return null;
            setProgress(Math.min(75, 100));
            
            // "N/A" is treated as absent. Strings of another length are skipped because the EXIF
            // field holds a 19-character timestamp plus terminator, 20 bytes in all.
            if(dateTimeOriginal != null){
                
                if(dateTimeOriginal.equals("N/A")){
                    
                    dateTimeOriginal = null; 
                    
                } else if(dateTimeOriginal.length() == 19){
                
                    exifDirectory.add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, dateTimeOriginal);
                    
                }
                
            }

            if(isCancelled()) return null;
            setProgress(Math.min(80, 100));
            
            // Model, Software, DateTime and resolution belong to the root directory, not the EXIF
            // directory used above.
            TiffOutputDirectory rootDirectory = exifOutputSet.getOrCreateRootDirectory();
            
            if(cameraModel != null) rootDirectory.add(TiffTagConstants.TIFF_TAG_MODEL, cameraModel);
            // The Software tag gets the same fixed string on every save.
            rootDirectory.add(TiffTagConstants.TIFF_TAG_SOFTWARE, "Astro Pixel Processor by Sample Works - version 1.083-beta4.2");
            
            // The write time is built from one Date formatted twice in UTC, so the date and time
            // parts describe the same instant and are joined as "yyyy-MM-dd HH:mm:ss".
            TimeZone utc = TimeZone.getTimeZone("UTC");
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
            sdfDate.setTimeZone(utc);
            sdfTime.setTimeZone(utc);
            Date now = new Date();
            String strDate = sdfDate.format(now);
            // With a four-digit year the yyyy-MM-dd output is exactly ten characters, so the
            // substring keeps it whole.
            strDate = strDate.substring(0, 10);
            sdfDate = null;
            String strTime = sdfTime.format(now);
            sdfTime = null;
            now = null;
            strDate += " " + strTime;
            utc = null;
            strTime = null;
            rootDirectory.add(TiffTagConstants.TIFF_TAG_DATE_TIME, strDate);
            strDate = null;
            
            // Inches as the unit keeps the TIFF resolution in line with the JFIF density unit set
            // when the image was encoded.
            rootDirectory.add(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT, (short) TiffTagConstants.RESOLUTION_UNIT_VALUE_INCHES);
            // One rational serves both axes, so X and Y resolution always match.
            RationalNumber dotsPerInch = LongArrayConverter.toRational(dpi);
            rootDirectory.add(TiffTagConstants.TIFF_TAG_XRESOLUTION, dotsPerInch);
            rootDirectory.add(TiffTagConstants.TIFF_TAG_YRESOLUTION, dotsPerInch);
            dotsPerInch = null;

            if(isCancelled()) return null;
            setProgress(Math.min(85, 100));
            
            // The final file is opened only after all metadata is built, so a cancel or failure
            // earlier never creates it.
            FileOutputStream resultOs = new FileOutputStream(fileOutput);
            os = new BufferedOutputStream(resultOs);

            // updateExifMetadataLossless copies the JPEG data from the intermediate file without
            // re-encoding it and writes the EXIF from exifOutputSet in place of any EXIF segment
            // it had.
            new ExifRewriter().updateExifMetadataLossless(fileInput, os, exifOutputSet);
            
            if(isCancelled()) return null;
            setProgress(Math.min(90, 100));
            
            exifOutputSet = null;
            resultOs = null;
            // Closing flushes the buffered stream, so the final file is complete only once this
            // line has run.
            os.close();
            os = null;

        } catch (ImageReadException ex) {
            
            AppLog.log("JPEG FRAME SAVER: " + filePath + " : ImageReadException");
            // Each failure in the metadata step cancels the worker, so the final file, possibly
            // partly written, is not returned.
            cancel(true);
            
        } catch (IOException ex) {
            
            AppLog.log("JPEG FRAME SAVER: " + filePath + " : IOException");
            cancel(true);
            
        } catch (ImageWriteException ex) {
            
            AppLog.log("JPEG FRAME SAVER: " + filePath + " : ImageWriteException");
            cancel(true);
            
        } finally {
            
            // Closes the output when an exception or an early cancel return skipped the close in
            // the try block.
            if(os != null) try { os.close(); } catch (IOException ex) { }
            
        }

        if(isCancelled()) return null;
        setProgress(Math.min(95, 100));
            
        if(fileInput != null){

            // retry until the temporary file is gone
            while(fileInput.exists() && !fileInput.delete()){
                
                try {
                    
                    Thread.sleep(10L);
                    
                } catch (InterruptedException ex) {
                    
                    
                }
                
            }
            
            fileInput = null;
            
        }

        if(isCancelled()) return null;
        setProgress(Math.min(100, 100));
        
        // This file becomes the value get() returns to done.
        return fileOutput;

    }

    /**
     * Runs after doInBackground ends or the worker is cancelled; get() rethrows a cancellation as
     * CancellationException and any exception thrown in saveFrame wrapped in an
     * ExecutionException.
     */
    @Override
    public void done() {

        try {

            get();
            AppLog.log("JPEG FRAME SAVER: " + filePath + " : finished successfully");

        } catch (InterruptedException ex) {

            AppLog.log("JPEG FRAME SAVER: " + filePath + " : was interrupted");

        } catch (ExecutionException ex) {

            AppLog.log("JPEG FRAME SAVER: " + filePath + " :  encountered an Execution Exception ");
            // Only an execution failure is passed on to ErrorReporter; interruption and
            // cancellation are just logged.
            ErrorReporter.report(ex, new String("JPEGImageSaver"));

        } catch (CancellationException e) {

            AppLog.log("JPEG FRAME SAVER: " + filePath + " :  was cancelled");

        }
        
        // The temporary file is also removed when the save failed or was cancelled.
        new File(inputPath).delete();
        // Clearing the fields lets the image in payload and the strings be collected even while
        // the worker object is still referenced.
        filePath = null;
        inputPath = null;
        payload = null;
        dateTimeOriginal = null;
        cameraModel = null;

    }

    /**
     * Runs on the worker thread; the returned file, or null after a cancel, is what get() yields
     * in done.
     */
    @Override
    protected File doInBackground() {

        return saveFrame();

    }

}
