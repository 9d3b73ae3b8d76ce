/*
 * An empty FileProvider subclass, which gives the app its own provider class.
 */
package com.evdavan.aio.more;

import androidx.core.content.FileProvider;

public class FeedbackFileProvider extends FileProvider {
}
