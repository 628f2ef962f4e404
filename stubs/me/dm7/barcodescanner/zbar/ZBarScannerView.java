// Stand-in for the ZBar scanner library's ZBarScannerView (served only with Android-native decoding
// that cannot load here): opens the camera, takes its preview frames and hands their decoding to
// zxing. A decoded code goes once to the handler; setResultHandler arms it again.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * This is a plain View that draws no camera preview or viewfinder, unlike the library's scanner
 * view, which shows both.
 */
public class ZBarScannerView extends View implements Camera.PreviewCallback {
    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final MultiFormatReader reader = new MultiFormatReader();
    private Map<DecodeHintType, Object> hints = null;
    private ResultHandler resultHandler = null;
    private Camera camera = null;
    private Camera.Size size = null;

    public ZBarScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        List<com.google.zxing.BarcodeFormat> zxingFormats = new ArrayList<>();
        for (BarcodeFormat format : formats) zxingFormats.add(format.zxingFormat);
        hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, zxingFormats);
    }

    /**
     * With no open camera the state is dropped, where the library keeps it and applies it when the
     * camera starts.
     */
    public void setAutoFocus(boolean state) {
        if (camera == null) return;
        if (state) camera.autoFocus(null);
        else camera.cancelAutoFocus();
    }

    public void startCamera() {
        camera = Camera.open();
        size = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    public void stopCamera() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (resultHandler == null) return;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            String contents = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
            ResultHandler handler = resultHandler;
            resultHandler = null;
            handler.handleResult(new Result(contents));
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
    }
}
