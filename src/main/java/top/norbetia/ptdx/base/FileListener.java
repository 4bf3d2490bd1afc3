/*
 * Callback pair for a file operation: onSuccess receives the file, onFailure an error message.
 */
package top.norbetia.ptdx.base;

import java.io.File;

public interface FileListener {

    void onSuccess(File file);

    void onFailure(String error);

}
