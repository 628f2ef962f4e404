// Stand-in for the ZBar scanner library's BarcodeFormat (served only with Android-native decoding
// that cannot load here): the formats that the page asks for, each naming zxing's own format.
package me.dm7.barcodescanner.zbar;

/**
 * Only two of the library's many formats exist here.
 */
public enum BarcodeFormat {
    QRCODE(com.google.zxing.BarcodeFormat.QR_CODE),
    EAN13(com.google.zxing.BarcodeFormat.EAN_13);

    final com.google.zxing.BarcodeFormat zxingFormat;

    BarcodeFormat(com.google.zxing.BarcodeFormat zxingFormat) {
        this.zxingFormat = zxingFormat;
    }
}
