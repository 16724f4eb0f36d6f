/*
 * Converts images into a named colour profile and embeds that profile in image metadata, with both
 * methods keyed by the same display strings. applyProfile turns the name into a ColorSpace,
 * converts the raster with ColorConvertOp and wraps the result in a new image whose component
 * colour model uses the target space. embedProfile turns the same names into an ICC_ColorSpace,
 * deflates its profile bytes through compressProfile and merges them as an iCCP node into the
 * native metadata tree. The name-to-profile mapping is written out in both methods, so a name
 * added to one must be added to the other or the converted pixels and the embedded profile will
 * disagree. Profile files come from the context class loader under ICCProfiles/, and an
 * IOException while reading one falls back to the built-in sRGB space.
 */
package unnamed;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ComponentColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;

public class IccProfiles {

    /**
     * Returns img itself for single-band rasters or "no profile/linear data", otherwise a new
     * image whose pixels were converted from the image's current colour space into the named one;
     * the new raster matches the old in size, band count and data type, and the alpha flags and
     * transparency come from the source colour model.
     */
    public static BufferedImage applyProfile(BufferedImage img, String profile){

        ColorSpace profileColorSpace = null;
        
        // The band count is tested first, so a one-band image is returned as is even when "Linear
        // Gray" is asked for; that name reaches the conversion only for images with more than one
        // band.
        if(img.getRaster().getNumBands() == 1 || profile.equals("no profile/linear data")){

            // do not apply ICC profile to grayscale image

        } else {
            
            if(profile.equals("Linear Gray")) {
                
                // CS_GRAY is the platform's built-in one-component space and needs no file from
                // the classpath.
                profileColorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
                
            } else if(profile.equals("sRGB v2 Legacy")) {
                
                try {

                    // The path is resolved from the root of the context class loader, so the ICC
                    // file must be packaged under ICCProfiles/ on the classpath.
                    InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/sRGB_IEC61966-2-1_black_scaled.icc");
                    // ICC_Profile.getInstance reads the whole stream before returning, which is
                    // why the stream can be closed on the next line.
                    profileColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(inputStream));
                    inputStream.close(); 
                    inputStream = null;
                    
                } catch(IOException e) {
                    
                    // An IOException while parsing or closing falls back to the built-in sRGB
                    // space, so the image is still converted, just not into the chosen profile.
                    profileColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    
                }
                
            } else if(profile.equals("sRGB v2 2014")) {
                
                try {

                    InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/sRGB2014.icc");
                    profileColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(inputStream));
                    inputStream.close(); 
                    inputStream = null;
                    
                } catch(IOException e) {
                    
                    profileColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    
                }
                
            } else if(profile.equals("sRGB v4 Preference")) {
                
                try { 

                    InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/sRGB_v4_ICC_preference.icc");
                    profileColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(inputStream));
                    inputStream.close(); 
                    inputStream = null;
                    
                } catch(IOException e) {
                    
                    profileColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    
                }
                
            } else if(profile.equals("sRGB v4 Appearance")) {
                
                try { 

                    InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/sRGB_ICC_v4_Appearance.icc");
                    profileColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(inputStream));
                    inputStream.close(); 
                    inputStream = null;
                    
                } catch(IOException e) {
                    
                    profileColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    
                }
                
            } else if(profile.equals("Adobe RGB 1998")) {
                
                try { 

                    InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/AdobeRGB1998.icc");
                    profileColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(inputStream));
                    inputStream.close(); 
                    inputStream = null;
                    
                } catch(IOException e) {
                    
                    profileColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    
                }
                
            } else if(profile.equals("ColorMatch RGB")) {
                
                try { 

                    InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/ColorMatchRGB.icc");
                    profileColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(inputStream));
                    inputStream.close(); 
                    inputStream = null;
                    
                } catch(IOException e) {
                    
                    profileColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    
                }
                
            } else if(profile.equals("Apple RGB")) {
                
                try { 

                    InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/AppleRGB.icc");
                    profileColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(inputStream));
                    inputStream.close(); 
                    inputStream = null;
                    
                } catch(IOException e) {
                    
                    profileColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    
                }
                
            } else if(profile.equals("ProPhoto RGB")) {
                
                try { 

                    InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/ProPhoto.icc");
                    profileColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(inputStream));
                    inputStream.close(); 
                    inputStream = null;
                    
                } catch(IOException e) {
                    
                    profileColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    
                }
                
            } else if(profile.equals("Wide-gamut RGB")) {
                
                try { 

                    InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/WideGamut.icc");
                    profileColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(inputStream));
                    inputStream.close(); 
                    inputStream = null;
                    
                } catch(IOException e) {
                    
                    profileColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    
                }
                
            } else if(profile.equals("sRGB v2.1 java")) {
                
                // This name maps straight to the platform's built-in sRGB space, the same space
                // every file branch falls back to, with no file read.
                profileColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
                
            }
            
            // The conversion runs from whatever space the image is in now to the chosen one; null
            // means no rendering hints are passed.
            ColorConvertOp op = new ColorConvertOp(img.getColorModel().getColorSpace(), profileColorSpace, null);
            // A compatible raster has the same width, height, band count and data type as the
            // source, so the converted samples fit the sample layout of the original.
            WritableRaster newRaster = img.getRaster().createCompatibleWritableRaster();
            // Filtering raster to raster converts the samples directly without going through a
            // colour model; the colour model for the result is built afterwards from the target
            // space.
            op.filter(img.getRaster(), newRaster);
            op = null;
            
            boolean hasAlpha = img.getColorModel().hasAlpha();
            boolean isAlphaPremultiplied = img.getColorModel().isAlphaPremultiplied();
            int transparency = img.getColorModel().getTransparency();
            // The transfer type is taken from the new raster so the colour model matches its
            // samples, for example a 16-bit USHORT raster gets a USHORT colour model.
            int transferType = newRaster.getDataBuffer().getDataType();
            ComponentColorModel colorModel = new ComponentColorModel(profileColorSpace, hasAlpha, isAlphaPremultiplied, transparency, transferType);
            // false marks the raster as not alpha-premultiplied, and the empty Properties gives
            // the image no properties.
            BufferedImage newImage = new BufferedImage( colorModel, newRaster, false, new Properties());
            newRaster = null;
            
            colorModel = null;
            profileColorSpace = null;
            
            return newImage;

        }
                
        // Reached only by the skip branch, so callers get back the very same object they passed
        // in.
        return img;

    }
    
    /**
     * Merges an iCCP node holding the deflated profile into the metadata's native tree. The node
     * name and attributes match the iCCP entry of the PNG native metadata format. With "no
     * profile/linear data" the metadata is returned untouched.
     */
    public static IIOMetadata embedProfile(IIOMetadata metadata, String profile) throws IOException {
        
        // The node is built before the name is checked but is only filled and merged once a
        // profile was found and the colour types agree.
        IIOMetadataNode profileNode = new IIOMetadataNode("iCCP");
        ICC_ColorSpace profileColorSpace = null;
        
        // Returning here leaves the metadata with whatever profile entry it already had.
        if(profile.equals("no profile/linear data")) {
            
            return metadata;
            
        } else if(profile.equals("Linear Gray")) {
            
            // ColorSpace.getInstance is declared to return ColorSpace, so the cast relies on the
            // built-in grey instance being an ICC_ColorSpace.
            profileColorSpace = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_GRAY);
            
        } else if(profile.equals("sRGB v2 Legacy")) {
            
            try {
                
                // Same classpath lookup and sRGB fallback as in applyProfile, but here the space
                // must be an ICC_ColorSpace because its profile bytes are embedded.
                InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/sRGB_IEC61966-2-1_black_scaled.icc");
                profileColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(inputStream));
                inputStream.close(); 
                inputStream = null;
                    
            } catch(IOException e) {
                    
                profileColorSpace = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    
            }
                
        } else if(profile.equals("sRGB v2 2014")) {
                
            try {

                InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/sRGB2014.icc");
                profileColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(inputStream));
                inputStream.close(); 
                inputStream = null;
                    
            } catch(IOException e) {
                    
                profileColorSpace = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    
            }
                
        } else if(profile.equals("sRGB v4 Preference")) {
                
            try { 

                InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/sRGB_v4_ICC_preference.icc");
                profileColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(inputStream));
                inputStream.close(); 
                inputStream = null;
                    
            } catch(IOException e) {
                    
                profileColorSpace = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    
            }
                
        } else if(profile.equals("sRGB v4 Appearance")) {
                
            try { 

                InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/sRGB_ICC_v4_Appearance.icc");
                profileColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(inputStream));
                inputStream.close(); 
                inputStream = null;
                    
            } catch(IOException e) {
                    
                profileColorSpace = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    
            }
                
        } else if(profile.equals("Adobe RGB 1998")) {
                
            try { 

                InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/AdobeRGB1998.icc");
                profileColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(inputStream));
                inputStream.close(); 
                inputStream = null;
                    
            } catch(IOException e) {
                    
                profileColorSpace = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    
            }
                
        } else if(profile.equals("ColorMatch RGB")) {
                
            try { 

                InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/ColorMatchRGB.icc");
                profileColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(inputStream));
                inputStream.close(); 
                inputStream = null;
                    
            } catch(IOException e) {
                    
                profileColorSpace = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    
            }
                
        } else if(profile.equals("Apple RGB")) {
                
            try { 

                InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/AppleRGB.icc");
                profileColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(inputStream));
                inputStream.close(); 
                inputStream = null;
                    
            } catch(IOException e) {
                    
                profileColorSpace = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    
            }
                
        } else if(profile.equals("ProPhoto RGB")) {
                
            try { 

                InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/ProPhoto.icc");
                profileColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(inputStream));
                inputStream.close(); 
                inputStream = null;
                    
            } catch(IOException e) {
                    
                profileColorSpace = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    
            }
                
        } else if(profile.equals("Wide-gamut RGB")) {
                
            try { 

                InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("ICCProfiles/WideGamut.icc");
                profileColorSpace = new ICC_ColorSpace(ICC_Profile.getInstance(inputStream));
                inputStream.close(); 
                inputStream = null;
                    
            } catch(IOException e) {
                    
                profileColorSpace = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
                    
            }
                
        } else if(profile.equals("sRGB v2.1 java")) {
                
            // The built-in sRGB space's own profile data is what gets deflated and embedded for
            // this name.
            profileColorSpace = (ICC_ColorSpace) ICC_ColorSpace.getInstance(ColorSpace.CS_sRGB);
                
        }
        
        // A grey image takes only a grey profile and a colour image only a colour one: any other
        // pair is left without a profile.
        IIOMetadataNode header = (IIOMetadataNode) ((IIOMetadataNode) metadata.getAsTree(metadata.getNativeMetadataFormatName())).getElementsByTagName("IHDR").item(0);
        // For example colorType "GrayAlpha" with the one-component grey space gives true != true,
        // so the profile is embedded, while colorType "RGB" with the grey space gives false !=
        // true and the metadata is returned unchanged.
        if(header.getAttribute("colorType").startsWith("Gray") != (profileColorSpace.getNumComponents() == 1)) {
            
            return metadata;
            
        }
        
        // The iCCP node carries the deflated profile bytes as its user object rather than as an
        // attribute.
        profileNode.setUserObject(compressProfile(profileColorSpace));
        // The display string passed in is stored as the profile name, so the name shown to readers
        // of the file is the one the caller chose.
        profileNode.setAttribute("profileName", profile);
        profileNode.setAttribute("compressionMethod", "deflate");
        // The merged tree holds only the new node, so the entries already in the metadata are
        // not added a second time.
        Node tree = new IIOMetadataNode(metadata.getNativeMetadataFormatName());
        tree.appendChild(profileNode);
        metadata.mergeTree(metadata.getNativeMetadataFormatName(), tree);
        tree = null;

        // The same metadata object is returned, now changed in place by mergeTree.
        return metadata;
        
    }
    
    /**
     * Returns the full profile bytes of the space deflated into zlib format, the form the iCCP
     * node's "deflate" compression method describes.
     */
    private static byte[] compressProfile(ICC_ColorSpace profileColorSpace) throws IOException {
        
        // getData returns the complete ICC profile as a byte array, header included.
        byte[] profile = profileColorSpace.getProfile().getData();
        ByteArrayOutputStream compressedOutputStream = new ByteArrayOutputStream();
        DeflaterOutputStream deflateStream = new DeflaterOutputStream(compressedOutputStream);
        deflateStream.write(profile);
        deflateStream.flush();
        // close finishes the deflate stream and writes its remaining data and trailer; flush alone
        // leaves the output incomplete, so toByteArray must come after close.
        deflateStream.close();
        
        return compressedOutputStream.toByteArray();
        
    }
    
}
