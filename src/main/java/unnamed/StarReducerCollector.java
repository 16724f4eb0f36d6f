package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Computes replacement values for the pixels of one star, inside a circle of the given radius
 * around the center. It writes nothing to the image; it appends one Object[]{x, y, band, value}
 * per pixel and band to reducer.results.
 */
public class StarReducerCollector extends SwingWorker<Void, Void> {
	final StarRemovalWorker reducer;
	private float centerX, centerY, radius;
	private int padding;
	
	public StarReducerCollector(StarRemovalWorker worker, float centerX, float centerY, float radius, int padding)
	{
		super();
		this.reducer = worker;
		this.centerX = centerX;
		this.centerY = centerY;
		this.radius = radius;
		this.padding = padding;
	}
	
	protected Void reduceStars()
	{
		int x, y, band, i;
		int x0, y0, x1, y1;
		float dx, dy, s, starEnvelopePadding = padding, distance = 0;
		
		if (isCancelled())
			return null;

		// Estimate star brightness
		
		if (starEnvelopePadding < 2)
			starEnvelopePadding = 2;
		// The window is at least 2 pixels each side of the center. Upper bounds are clamped to
		// width-1/height-1 and the loops stop before them, so the last column and row are never
		// sampled. Example: centerX 10.3, padding 2 gives x0 8, x1 13, columns 8..12.
		x0 = (int)Math.floor(centerX - starEnvelopePadding);
		y0 = (int)Math.floor(centerY - starEnvelopePadding);
		x1 = (int)Math.ceil(centerX + starEnvelopePadding);
		y1 = (int)Math.ceil(centerY + starEnvelopePadding);
		if (x0 < 0)	x0 = 0;
		if (y0 < 0)	y0 = 0;
		if (x1 > reducer.state.width-1)	x1 = reducer.state.width-1;
		if (y1 > reducer.state.height-1)	y1 = reducer.state.height-1;

		float[] starBrightness = new float[reducer.state.bands];

		// Peak of the processed image per band within the window; stays 0 if the window is empty
		// after clamping.
		for(band = 0; band < reducer.state.bands; band++)
		{
			starBrightness[band] = 0;
			for (y = y0; y < y1; y++)
				for (x = x0; x < x1; x++)
				{
					s = reducer.state.originalImage.getRaster().getSampleFloat(x, y, band);
					if (s > starBrightness[band])
						starBrightness[band] = s;
				}
		}
		
		// Get star combining envelope
		
		int n_pixels = 0;
		x0 = (int)Math.floor(centerX - radius);
		y0 = (int)Math.floor(centerY - radius);
		x1 = (int)Math.ceil(centerX + radius);
		y1 = (int)Math.ceil(centerY + radius);
		if (x0 < 0)	x0 = 0;
		if (y0 < 0)	y0 = 0;
		if (x1 > reducer.state.width-1)	x1 = reducer.state.width-1;
		if (y1 > reducer.state.height-1)	y1 = reducer.state.height-1;

		// This counting pass only decides whether any pixel lies strictly inside the radius; if
		// none does, nothing is added to the results.
		for(y = y0; y < y1; y++)
		{
			dy = centerY - y;
			for (x = x0; x < x1; x++)
			{
				dx = centerX - x;
				if ((float)Math.sqrt(dx*dx + dy*dy) < radius)
				{
					n_pixels++;
				}
			}
		}
		
		if (n_pixels != 0)
		{
			ArrayList<Object[]> star_pixels = new ArrayList<Object[]>();
			for(y = y0; y < y1; y++)
			{
				dy = centerY - y;
				for (x = x0; x < x1; x++)
				{
					dx = centerX - x;
					distance = (float)Math.sqrt(dx*dx + dy*dy);
					if (distance < radius)
					{
						// The comparator and the casts below rely on this layout: Integer x,
						// Integer y, Float distance.
						Object[] pd = new Object[3];
						pd[0] = x; pd[1] = y; pd[2] = distance;
						star_pixels.add(pd);
						pd = null;
					}
				}
			}

			int n = star_pixels.size();					// #pixels in collection
			
			// Sort with the worker's comparator
			Collections.sort(star_pixels, reducer.comparator);
			
			// peakMix is the full percentage from size 2 up, falls linearly to 0.1 of it at size
			// 0.5, and stays at 0.1 below. Example: radius 6, starSizePercent 0.5 gives size 1.0
			// and peakMix (0.1 + 0.9*0.5/1.5) = 0.4 times the percentage.
			float currentStarSize = radius/3.0f * reducer.starSizePercent;
			float peakMix = reducer.peakIntensityPercent;
			
			if (currentStarSize >= 2)
				peakMix = reducer.peakIntensityPercent;
			else if (currentStarSize < 2 && currentStarSize > 0.5)
				peakMix = (0.1f + 0.9f*(currentStarSize-0.5f)/1.5f) * reducer.peakIntensityPercent;
			else
				peakMix = 0.1f * reducer.peakIntensityPercent;
			
			// Determine whether the pixel belongs to a star or not
			
			boolean belongsToStar;
			
			// With more than one band only band 1 decides. The base sample is read at the
			// truncated center, and it is a star only if the peak exceeds it by more than
			// noiseThreshold times that band's noise.
			if (!reducer.starless)
			{
				// Check if this pixel belongs to a star or nebulosity
				
				if (reducer.state.bands > 1)
				{
					float noiseThres = (float)(reducer.noiseThreshold * reducer.state.noiseLevels[1]);
					if ((starBrightness[1] - reducer.state.backgroundImage.getRaster().getSampleFloat((int)centerX, (int)centerY, 1)) > noiseThres)
						belongsToStar = true;
					else
						belongsToStar = false;
				}
				else
				{
					float noiseThres = (float)(reducer.noiseThreshold * reducer.state.noiseLevels[0]);
					if ((starBrightness[0] - reducer.state.backgroundImage.getRaster().getSampleFloat((int)centerX, (int)centerY, 0)) > noiseThres)
						belongsToStar = true;
					else
						belongsToStar = false;
				}
			}
			else
				belongsToStar = true;

			for (i = 0; i < n; i++)
			{
				Object[] pd = star_pixels.get(i);
				x = (Integer)pd[0];	// abscissa
				y = (Integer)pd[1];	// ordinate
				
				for (band = 0; band < reducer.state.bands; band++)
				{
					float base_px, new_px;
					new_px = base_px = reducer.state.backgroundImage.getRaster().getSampleFloat(x, y, band);
						// Get original pixel
					float dv = starBrightness[band] - base_px;	// Represents the value of the star
					float w = reducer.state.originalImage.getRaster().getSampleFloat(x, y, band);
						// Grab the processed pixel
					float dd = (w - base_px);	// Current annex
					
					// In both modes, the processed value is taken without a positive step only if
					// it is more than twice the band noise darker. Example: noise 0.01 needs dd <
					// -0.02.
					if (belongsToStar)
					{
						// Are we to subtract or otherwise add?
						if (reducer.starless)
						{
							// if the new pixel value is bigger than
							// the existing value, keep the existing one; otherwise
							// take the new one only if it is clearly below the noise
							
							if ((dd > 0) && (dv > 0))
								new_px = base_px;
							else
								if ((base_px + dd) < (base_px - 2.0*reducer.state.noiseLevels[band]))
									new_px = base_px + dd;
								else
									new_px = base_px;
						}
						else
						{
							// if the new pixel value is bigger than
							// the existing value, combine the two pixel values
							// along a curve scaled by peakMix.
							// Basically, we are trying to compute a slope here for
							// the dimming the stars during additive processing...
	
							if ((dd > 0) && (dv > 0))
							{
								// Capping dd at dv keeps the ratio passed to the curve within (0,
								// 1], since both are positive here.
								if (dd > dv)
									dd = dv;
								float m = MathUtil.curve(dd / dv, 1 + MathUtil.curve((dd / dv), reducer.starSizePercent));
								new_px = base_px + m * peakMix * dv;
							}
							else
								// Keep the existing value unless the new one
								// is clearly below the noise
								if ((base_px + dd) < (base_px - 2.0*reducer.state.noiseLevels[band]))
									new_px = base_px + dd;
								else
									new_px = base_px;
						}
					}
					else // non-star
					{
						// Pixels not classed as a star take the processed value unchanged.
						new_px = base_px + dd;
					}
						
					Object[] pixel = new Object[4];
					pixel[0] = x; pixel[1] = y; pixel[2] = band; pixel[3] = new_px;
					reducer.results.add(pixel);
					pixel = null;
				}
			}
			
			star_pixels.clear();
			star_pixels = null;
		}
		
		return null;
	}

	/**
	 * The purpose of this method is to handle the work of this thread.
	 */
	@Override
	protected Void doInBackground() {
		return reduceStars();
	}

	/**
	 * Logs an interrupted, failed or cancelled run.
	 */
	public void done()
	{
		// get() rethrows any failure of doInBackground, so errors surface here and are only logged
		// or reported, never propagated.
		try {
			// Obtains doInBackground()'s return value
			get();
		} catch (InterruptedException e)
		{ talbeVik.AppLog.log("STAR REDUCER TOOL: !!! StarReducerCollector was interrupted!"); }
		  catch (ExecutionException e)
		{
			talbeVik.AppLog.log("STAR REDUCER TOOL: !!! StarReducerCollector encountered an Execution Exception!!!");
			ErrorReporter.report(e, new String("StarReducerCollector"));
		}
		  catch (CancellationException e)
		{ talbeVik.AppLog.log("STAR REDUCER TOOL: !!! StarReducerCollector was cancelled!"); }
	}
}
