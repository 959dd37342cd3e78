/*
 * A FileProvider subclass with no body, so all its behaviour comes from AndroidX FileProvider.
 */
package jp.co.calleren.android.app.quick;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
