package app.usb

import android.app.Presentation
import android.content.Context
import android.view.Display
import android.webkit.WebView

// The customer display: a presentation whose whole content is a WebView.
class HtmlPresentation(outerContext: Context, display: Display) : Presentation(outerContext, display) {
    val webView = WebView(context)

    init {
        setContentView(webView)
    }

    fun loadHtml(html: String) = webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
}
