package it.quariza.reader.view;

import android.content.Context;
import android.graphics.Point;
import android.widget.RelativeLayout;

import it.quariza.reader.ContentPageAttacher;
import it.quariza.reader.FocusManager;
import it.quariza.reader.FocusManagerImpl;
import it.quariza.reader.IContentPageView;
import it.quariza.reader.adapter.ReaderPagerAdapter;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;

/**
 * Io funziono da scheletro per la pagina
 * Quello che faccio è impostare un contentpageview sopra la quale sarà collocata la pagina
 *
 */
@SuppressWarnings("ALL")
public class RichContentPageView extends RelativeLayout implements IContentPageView {

    private static final String TAG = "RichContentPageView";
    private Context mContext;
    private ContentPageView mContentPageView;
    private ContentPageAttacher mAttacher;
    private int mIndex;
    private RelativeLayout.LayoutParams mParams;
    private Point mParentSize;
    private FocusManager.Status status = FocusManager.Status.NONE;
    private FocusManager.ObjStatus objStatus = FocusManager.ObjStatus.NONE;
    private FocusManager focusManager;
    public boolean ready = false;

    /**
     * Concstruttore
     * @param context Context
     * @param page numero di pagina
     */
    public RichContentPageView(Context context, int page) {
        super(context);
        Utils.setId(this);
        this.setScrollContainer(true);
        mAttacher = new ContentPageAttacher(this);
        mContext = context;
        mIndex = page;
        setPage(page);
    }

    /**
     * Proprietà
     * @return posso fare lo zoom sulla view?
     */
    @Override
    public boolean canZoom() {
        return mAttacher.canZoom();
    }

    /**
     * Proprietà
     * @return il indimensionamento minimo che posso applicare
     */
    @Override
    public float getMinScale() {
        return mAttacher.getMinScale();
    }

    /**
     * Proprietà
     * @return il ridimensiionamento massimo che posso applicare
     */
    @Override
    public float getMaxScale() {
        return mAttacher.getMaxScale();
    }

    /**
     * Proprietà
     * @return il rapporto di ridimensionamento applicato
     */
    @Override
    public float getScale() {
        return mAttacher.getScale();
    }

    /**
     * Proprietà
     * @param allow permetto al parent di intercettare lo scorrimento ai bordi
     */

    @Override
    public void setAllowParentInterceptOnEdge(boolean allow) {
        mAttacher.setAllowParentInterceptOnEdge(allow);
    }

    /**
     * Proprietà
     * @param maxScale ridimensionamento massimo applicabile
     */
    @Override
    public void setMaxScale(float maxScale) {
        mAttacher.setMaxScale(maxScale);
    }


    /**
     * Restituisce l'oggetto che modifica la view
     * @return l'attacher
     */
    public ContentPageAttacher getAttacher() {
        return mAttacher;
    }

    /**
     * Scorro ad una determinata posizione
     * @param posx x
     * @param posy y
     */

    public void scrollTo(float posx, float posy) {
        mAttacher.onDrag(posx, posy);
        focusPatch("RichContentPageView.scrollTo", false);
    }

    /**
     * Proprietà
     * @return indice
     */
    public int getIndex() {
        return mIndex;
    }

    /**
     * Proprietà
     * @param index indice
     */

    public void setIndex(int index) {
        mIndex = index;
    }

    /**
     * Imposto i parametri di layout in base alle dimensioni
     */

    public void paramsFromMeasure() {
        mParams = new LayoutParams(mContentPageView.getMeasuredWidth(), mContentPageView.getMeasuredHeight());
        mParams.leftMargin = Math.abs(mParentSize.x - mContentPageView.getMeasuredWidth()) / 2;
        mParams.topMargin = Math.abs(mParentSize.y - mContentPageView.getMeasuredHeight()) / 2;
    }


    /**
     * Proprietà
     * @return ottengo la contentpageview
     */
    public ContentPageView getContentPageView() {
        return mContentPageView;
    }


    /**
     * Inizializzo parametri
     * delego la gestione degli opggetti physics alla contentpageview
     * @param position numero pagina
     */
    private void setPage(int position) {
        mParentSize = Utils.Device.getScreenSize(mContext);
        mContentPageView = new ContentPageView(mContext, mParentSize);
        focusManager = new FocusManagerImpl(mContentPageView);
        mContentPageView.setSizeFromPage(position);
        mAttacher.setParentSize(mParentSize);
        mAttacher.measureView(mContentPageView);
        paramsFromMeasure();
        addView(mContentPageView, mParams);
        mAttacher.preserveScreenBounds();
        mContentPageView.setPage(position);
    }


    /**
     * Proprietà
     * @return i parametri di layout
     */
    public LayoutParams getParams() {
        return mParams;
    }

    /**
     * Elimino tutto
     */
    public void destroy() {
        ready = false;
        mAttacher = null;
        mParams = null;
        mContext = null;
        if (getContentPageView() != null) {
            getContentPageView().destroy();
        }
        try {
            focusManager.deleteObject();
            focusManager.deleteLowQuality();
            setStatus(FocusManager.Status.NONE);
            focusManager.unregisterPage();
            focusManager = null;
            requestLayout();
        } catch (Exception e) {}
    }

    /**
     * Proprietà
     * @param status stato del focus
     */
    public void setStatus(FocusManager.Status status) {
        this.status = status;
    }

    /**
     * Proprietà
     * @return stato del focus
     */
    public FocusManager.Status getStatus() {
        return this.status;
    }

    /**
     * Proprietà
     * @return stato degli oggetti
     */
    public FocusManager.ObjStatus getObjStatus() {
        return this.objStatus;
    }

    /**
     * Proprietà
     * @param status stato degli oggetti
     */
    public void setObjStatus(FocusManager.ObjStatus status) {
        this.objStatus = status;
    }


    /**
     * Carico gli oggetti physics nel secondo "layer" della pagina
     */
    public synchronized void startObjs() {
        try {
            focusManager.startObject();
        } catch (NullPointerException e) {
            DLog.d("ERRORE", "oggetti null;");
        }
    }

    /**
     * Chiedo al focus manager di partire con un preload della risoluzione bassa
     * dei physics objects
     */

    public void prepareFocus() {
        if (getStatus().equals(FocusManager.Status.NONE)) {
            focusManager.loadLowQuality();
            focusManager.loadObjects();
        }
    }


    /**
     * Questo è il metodo "core" per la gestione del focus
     * In buona sostanza controllo che la pagina sia effettivamente quella che sto visualizzando e lancio
     * il caricamento della risoluzione scalata giusta (In base alla percentuale di scala applicata)
     * altrimenti preparo soltanto il focus della pagina
     *
     * @param classCaller chi ha richiesto il focus
     */
    public synchronized void focusOn(String classCaller) {
        focusManager.showObjects();
        ReaderViewPager rvp = (ReaderViewPager) this.getParent();
        assert rvp != null;
        ReaderPagerAdapter rpa = rvp.getMyAdapter();
        assert rpa != null;
        if (this.getStatus().equals(FocusManager.Status.LOW) && this.getContentPageView().getPage() == rpa.getCurrentPage().getPage()) {
            ContentPageAttacher cpa = this.getAttacher();
            if (cpa != null) {
                focusManager.loadHD(cpa.getScale());
            }

        } else {
            if (ready)
                this.prepareFocus();
        }

    }

    /**
     * Aggiorno gli oggetti
     */

    public void refreshObjects() {
        try {
            focusManager.refreshObjects();
        } catch (Exception e) {}
    }

    /**
     * Mi comporto diversamente a seconda della chiamata proveniente da [pausa] o altro
     * @param keepObjs se true gli oggetti restano visibili
     * @param fromCreate se true non fermo gli oggetti
     */

    public void loseFocus(boolean keepObjs, boolean fromCreate) {
        if (!keepObjs) {
            DLog.d("QQQQ", "keeeeep ! ");
            if (!fromCreate) {
                try {
                    this.getContentPageView().stopObjects();
                } catch (NullPointerException e) {}
            }
            focusManager.hideObjects();
        }
        DLog.d(TAG, "loseFocus");
        try {
            focusManager.deleteHD();
        } catch (NullPointerException e) {}
        setStatus(FocusManager.Status.LOW);
    }

    /**
     * Tento di forzare il refresh del layer
     * @param classCaller trigger da cui è originata la chiamata
     * @param forceHd se true carico lo strato HD anche se lo stato non è LOW
     */
    public void focusPatch(String classCaller, boolean forceHd) {
        try {
            ReaderViewPager rvp = (ReaderViewPager) this.getParent();
            ReaderPagerAdapter rpa = rvp.getMyAdapter();
            if ((this.getStatus().equals(FocusManager.Status.LOW) || forceHd) && this.getContentPageView().getPage() == rpa.getCurrentPage().getPage()) {
                ContentPageAttacher cpa = this.getAttacher();
                if (cpa != null) {
                    DLog.d(TAG, "Provo a caricare davvero lo strato HQ in scala: " + cpa.getScale());
                    focusManager.loadHD(cpa.getScale());
                }
            } else {
                if (ready)
                    this.prepareFocus();
            }
        } catch (NullPointerException e) {
        }
    }

    /**
     * Resetto al valore di default
     */
    public void resetZoom() {
        mAttacher.autoZoomToMinScale();
    }

}
