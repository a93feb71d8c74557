/*
 * Download listener that shows its audio item's track result on the parent activity, and keeps the
 * raw HTML of a page result whose error code is -1 or -3; other codes leave lastBadHtml unchanged.
 */
package com.teldalio.musicradio;

final class Radio261584$15 implements MetadataTask.DownloadListener {
	Radio261584$15(Radio261584 parentActivityIn,AudioItem m )
	  {
		  outer=parentActivityIn;
		  this.m=m;
	  }
	final  Radio261584 outer;
	
  @Override
  public final void onTrackResult(TrackResult trackResultIn){
      outer.showTrackInfo(m, trackResultIn);
  }

	

  final AudioItem m;
  

  @Override
  public final void onPageResult(String htmlIn,int errorIn){
      if (errorIn == -3
          || errorIn == -1) {
          outer.lastBadHtml = htmlIn;
      }
  }

   
}
