/*
 * On OSGi bundle start, adds JAI ImageIO reader and writer providers for BMP, PCX, PNM, raw, TIFF
 * and WBMP, plus a GIF writer, to the JVM-wide default IIORegistry; on stop, removes the same
 * provider classes. Both methods work on the one process-wide registry singleton, so the providers
 * are visible to every ImageIO caller in the JVM while the bundle is active, not just to this
 * bundle. The reader format names are logged at debug level before and after registration, so the
 * two log lines show what was added.
 */
package com.torneno.ps.pdftools;

import com.github.jaiimageio.impl.plugins.bmp.BMPImageReaderSpi;
import com.github.jaiimageio.impl.plugins.bmp.BMPImageWriterSpi;
import com.github.jaiimageio.impl.plugins.gif.GIFImageWriterSpi;
import com.github.jaiimageio.impl.plugins.pcx.PCXImageReaderSpi;
import com.github.jaiimageio.impl.plugins.pcx.PCXImageWriterSpi;
import com.github.jaiimageio.impl.plugins.pnm.PNMImageReaderSpi;
import com.github.jaiimageio.impl.plugins.pnm.PNMImageWriterSpi;
import com.github.jaiimageio.impl.plugins.raw.RawImageReaderSpi;
import com.github.jaiimageio.impl.plugins.raw.RawImageWriterSpi;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageReaderSpi;
import com.github.jaiimageio.impl.plugins.tiff.TIFFImageWriterSpi;
import com.github.jaiimageio.impl.plugins.wbmp.WBMPImageReaderSpi;
import com.github.jaiimageio.impl.plugins.wbmp.WBMPImageWriterSpi;

import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Loads required resources for pdf tools
 *
 *
 */
public class PdfToolsBundleActivator implements BundleActivator {

    /**
     * Debug logging only; the format lists are built even when debug is off, because the
     * Arrays.toString argument is evaluated first.
     */
    private static final Logger LOG = Logger.getLogger(PdfToolsBundleActivator.class);


    /**
     * Scans the application classpath first, then registers thirteen providers explicitly, so
     * these formats are available even if the scan finds none of them.
     */
    @Override
    public void start(BundleContext context) throws Exception {
        // Snapshot of readable formats before any registration, for comparison with the line
        // logged at the end.
        LOG.debug(Arrays.toString(ImageIO.getReaderFormatNames()));
        
        IIORegistry.getDefaultInstance().registerApplicationClasspathSpis(); 
        IIORegistry registry = IIORegistry.getDefaultInstance(); 
        registry.registerServiceProvider( new BMPImageReaderSpi() ); 
        registry.registerServiceProvider( new BMPImageWriterSpi() );
        registry.registerServiceProvider( new GIFImageWriterSpi() );
        registry.registerServiceProvider( new PCXImageReaderSpi() );
        registry.registerServiceProvider( new PCXImageWriterSpi() );
        registry.registerServiceProvider( new PNMImageReaderSpi() );
        registry.registerServiceProvider( new PNMImageWriterSpi() );
        registry.registerServiceProvider( new RawImageWriterSpi() );
        registry.registerServiceProvider( new RawImageReaderSpi() );
        registry.registerServiceProvider( new TIFFImageReaderSpi() );
        registry.registerServiceProvider( new TIFFImageWriterSpi() );
        registry.registerServiceProvider( new WBMPImageReaderSpi() );
        registry.registerServiceProvider( new WBMPImageWriterSpi() );
        LOG.debug("PDF Tools plugin: IMAGEIO loaded in the Classpath");
        
        LOG.debug(Arrays.toString(ImageIO.getReaderFormatNames()));
    }

    /**
     * Removes exactly the thirteen classes registered in start; providers picked up only by the
     * classpath scan stay registered.
     */
    @Override
    public void stop(BundleContext context) throws Exception {
    	IIORegistry registry = IIORegistry.getDefaultInstance(); 
        deregister( registry, BMPImageReaderSpi.class ); 
        deregister( registry, BMPImageWriterSpi.class );
        deregister( registry, GIFImageWriterSpi.class );
        deregister( registry, PCXImageReaderSpi.class );
        deregister( registry, PCXImageWriterSpi.class );
        deregister( registry, PNMImageReaderSpi.class );
        deregister( registry, PNMImageWriterSpi.class );
        deregister( registry, RawImageWriterSpi.class );
        deregister( registry, RawImageReaderSpi.class );
        deregister( registry, TIFFImageReaderSpi.class );
        deregister( registry, TIFFImageWriterSpi.class );
        deregister( registry, WBMPImageReaderSpi.class );
        deregister( registry, WBMPImageWriterSpi.class );
    }

    /**
     * Looks the provider up by its exact class; when none is registered the lookup returns null
     * and nothing is done, so repeated stops are a no-op.
     */
    private static void deregister(IIORegistry registry, Class<?> providerClass) {
        Object provider = registry.getServiceProviderByClass(providerClass);
        if (provider != null) {
            registry.deregisterServiceProvider(provider);
        }
    }
}
