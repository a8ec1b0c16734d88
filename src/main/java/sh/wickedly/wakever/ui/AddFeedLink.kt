package sh.wickedly.wakever.ui

import android.content.Intent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import sh.wickedly.wakever.R

// A link a website can offer users: wakever://add-feed?name=&url=
// Only https URLs without whitespace are accepted; a missing name falls back to the URL's host.
fun parseFeedLink(intent: Intent?): FeedLink? {
    val uri = intent?.data ?: return null
    if (uri.scheme != "wakever" || uri.host != "add-feed") return null
    // A missing url parameter becomes an empty string, which the https check below rejects.
    val url = uri.getQueryParameter("url")?.trim().orEmpty()
    // URLs longer than 500 characters are refused, not truncated.
    if (!url.startsWith("https://") || url.length > 500 || url.any(Char::isWhitespace)) return null
    val name = uri.getQueryParameter("name")?.trim().orEmpty().take(60)
        .ifEmpty { url.removePrefix("https://").substringBefore('/') }
    return FeedLink(name, url)
}

@Composable
fun AddFeedDialog(link: FeedLink, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.add_feed_title)) },
        // A link may come from anywhere — show exactly what will be added.
        text = { Text(stringResource(R.string.add_feed_text, link.name, link.url)) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(R.string.add)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
