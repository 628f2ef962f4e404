// Stand-in for the ZBar scanner library's Result (served only with Android-native decoding that
// cannot load here): the decoded text.
package me.dm7.barcodescanner.zbar;

/**
 * Unlike the library's Result, it holds no barcode format.
 */
public class Result {
    private final String contents;

    Result(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
