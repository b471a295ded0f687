// Stand-in for com.github.barteksc.pdfviewer.exception.FileNotFoundException (barteksc AndroidPdfViewer), which no
// registry here serves: unchecked, thrown by PDFView.fromAsset for an asset that is not there.
package com.github.barteksc.pdfviewer.exception;

public class FileNotFoundException extends RuntimeException {

    public FileNotFoundException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
