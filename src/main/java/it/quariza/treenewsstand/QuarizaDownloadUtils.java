/*
 * Static helpers for issue downloads. Two of them forward download-permission queries and status
 * updates to the IssuesDownloadNotifier instance obtained through the application object. The
 * other two build image request parameters: the download URL for an issue's icon or cover, and the
 * maximum image side length read from integer resources.
 */
package it.quariza.treenewsstand;

import android.content.Context;

import it.quariza.IssuesDownloadNotifier;
import it.quariza.QuariZaApplication;
import it.quariza.R;
import it.quariza.entities.Magazine;
import it.quariza.services.Parameters;
import it.quariza.services.WebServicesImpl;

public class QuarizaDownloadUtils {
    
    protected static boolean canDownload(){
       return IssuesDownloadNotifier.getInstance(QuariZaApplication.teldeViaApplication()).canDownload();
    }
    
    /**
     * Reports to the notifier whether a download for the magazine identified by magId has started.
     */
    protected static void setDownloadStatus(boolean downloadStarted,String magId){
        IssuesDownloadNotifier.getInstance(QuariZaApplication.teldeViaApplication()).setStatus(downloadStarted,  magId);
    }
    
    public static String getCompleteDownloadIconUrl(Context ctx,WebServicesImpl.ImageMagazine mode,Magazine mag){
        
        // Stays null for any mode other than ICON or COVER, and String.format then writes the text
        // "null" as the field value.
        String param = null;
        if(mode == WebServicesImpl.ImageMagazine.ICON) {
            param = "icon";
        } else if(mode == WebServicesImpl.ImageMagazine.COVER) 
        {
            param = "cover";
        }
        
        String  urlTemplate = Parameters.getPXBWSURL(ctx)+"/download.php?issuecode=%s&field=%s";
        
        // For example, with issue ID X and mode COVER, the result is the web service base URL
        // followed by /download.php?issuecode=X&field=cover.
        return String.format(urlTemplate,  mag.getIssueID(),param);
    }
    
    /**
     * Any mode other than ICON, including null, gets the cover limit.
     */
    public static int getMaxSide(Context ctx,WebServicesImpl.ImageMagazine mode){
       return WebServicesImpl.ImageMagazine.ICON == mode ? ctx.getResources().getInteger(R.integer.max_icon_side) : ctx.getResources().getInteger(R.integer.max_cover_side);
    }

}
