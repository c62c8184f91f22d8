/*
 * Renders a customer order board with a preparing column and a ready column, plus an optional
 * header bar and side panel. StatusBoard keeps per-number counts of ready tickets across
 * recompositions to spot newly ready numbers. Those numbers are passed to BoardColumn as a short
 * highlight and can also trigger a sound. BoardColumn sizes its tiles from the space it gets, the
 * font scale, the digit count and whether tickets carry tags. When the tickets don't fit, it
 * cycles through pages every eight seconds. DisplayHeaderVisibilityControl is a separate inverted
 * switch for the header flag.
 */
package sa.zalmetra.menu

import android.media.AudioManager
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import kotlinx.coroutines.delay
import sa.zalmetra.shared.AppLanguage
import sa.zalmetra.shared.tr
import java.io.File
import java.util.Date

/**
 * Customer-facing order status board: a preparing column and a ready-for-pickup
 * column, with an optional shop-name bar and side panel. Newly ready numbers are
 * highlighted briefly and, when [sound] is on, announced with a tone.
 *
 * [logo] is shown next to the shop name when the file exists; the bar uses [barColor].
 *
 * Tile sizes scale with the system font size.
 */
@Composable
fun StatusBoard(
    shopName: String,
    barColor: Color,
    preparing: List<BoardTicket>,
    ready: List<BoardTicket>,
    /** Cashier connection state; null while connecting. */
    connected: Boolean? = null,
    logo: File? = null,
    sidePanel: (@Composable () -> Unit)? = null,
    split: String = "ORDERS",
    /** Play a ready-for-pickup notification whenever a new number appears. */
    sound: Boolean = true,
    /** When true, plays a tone on the media stream instead of the notification ringtone. */
    mediaTone: Boolean = false,
    preparingLabel: String = tr("قيد التحضير"),
    readyLabel: String = tr("جاهز للاستلام"),
    /** Shows the shop-name bar. */
    showHeader: Boolean = true,
    /** Time of the last update in milliseconds; shown while disconnected. */
    lastUpdate: Long = 0,
) {
    val ctx = LocalContext.current
    // Seeded from the first composition's list, so tickets that are already ready when the board
    // appears are neither announced nor highlighted.
    var seenReady by remember { mutableStateOf(ready.countsByNumber()) }
    var pulsing by remember { mutableStateOf<Set<Int>>(emptySet()) }

    // Keyed on the ready list, so each new list cancels a run still waiting on its delays and
    // starts over; that new run resets pulsing itself.
    LaunchedEffect(ready) {
        val current = ready.countsByNumber()
        // Counts are compared instead of plain membership, so a number appearing on a second
        // ticket also counts as new. Example: seen {7:1}, current {7:2, 9:1} gives {7, 9}; numbers
        // that left the list are never new.
        val newlyReady = current
            .filter { (number, count) -> count > (seenReady[number] ?: 0) }
            .keys
        // Stored before any delay, so a run cancelled mid-sound does not announce the same numbers
        // again on the next list.
        seenReady = current
        pulsing = newlyReady
        if (sound && newlyReady.isNotEmpty()) {
            // Any failure from the audio APIs is caught here, so the highlight and its reset still
            // run.
            runCatching {
                if (mediaTone) {
                    // Volume 90 on ToneGenerator's 0–100 scale; the 900 ms tone plays while the
                    // 1.2 s wait holds the generator, and release runs in finally even when the
                    // effect is cancelled.
                    ToneGenerator(AudioManager.STREAM_MUSIC, 90).run {
                        try {
                            startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 900)
                            delay(1_200)
                        } finally { release() }
                    }
                } else {
                    // getRingtone can return null, in which case nothing plays.
                    RingtoneManager.getRingtone(
                        ctx,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                    )?.play()
                }
            }
        }
        // The highlight clears 1.4 s after the sound step; with the media tone that step already
        // waited 1.2 s, so tiles glow about 2.6 s.
        if (newlyReady.isNotEmpty()) delay(1_400)
        pulsing = emptySet()
    }

    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface).safeDrawingPadding(),
    ) {
        if (showHeader) Row(
            Modifier.fillMaxWidth().background(barColor).padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo is checked on disk at composition time; a missing file drops both the logo
            // box and its spacer.
            if (logo != null && logo.exists()) {
                Box(
                    Modifier.size(72.dp)
                        .background(Color.White, RoundedCornerShape(14.dp))
                        .padding(6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The memory cache key includes lastModified, so a logo replaced at the same
                    // path loads fresh instead of reusing the cached bitmap.
                    AsyncImage(
                        model = ImageRequest.Builder(ctx)
                            .data(logo).memoryCacheKey(logo.path + logo.lastModified()).build(),
                        contentDescription = shopName,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
                Spacer(Modifier.width(16.dp))
            }
            // Picks dark text for light bars (luminance above 0.5) and white otherwise; the
            // disconnected label uses the same colour.
            val onBar = if (barColor.luminance() > 0.5f) Color(0xFF172126) else Color.White
            // A blank shop name falls back to a generic translated title.
            Text(
                shopName.ifBlank { tr("حالة الطلبات") },
                Modifier.weight(1f),
                color = onBar,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
            if (connected == false) {
                Text(tr("غير متصل بالكاشير"), color = onBar)
            }
        }
        // Precedence: a null connection shows the connecting message first. When disconnected, a
        // line shows only if lastUpdate is positive, formatted with the device's 12/24-hour
        // setting. When connected with both lists empty, the empty-board message shows. Every
        // other case shows no line, including disconnected with lastUpdate 0.
        val statusMessage = when {
            connected == null -> tr("جارٍ الاتصال بالكاشير")
            connected == false && lastUpdate > 0 -> tr(
                "آخر تحديث: {0}",
                DateFormat.getTimeFormat(ctx)
                    .format(Date(lastUpdate)),
            )
            connected == true && ready.isEmpty() && preparing.isEmpty() ->
                tr("لا توجد طلبات حاليًا")
            else -> null
        }
        statusMessage?.let {
            Text(
                it,
                Modifier.align(Alignment.CenterHorizontally),
                style = MaterialTheme.typography.titleMedium,
            )
        }

        Row(
            Modifier.fillMaxSize().padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val scheme = MaterialTheme.colorScheme
            // The offline icon appears only when the header is hidden, because the header
            // otherwise carries the disconnected text itself.
            BoardColumn(
                title = preparingLabel, tickets = preparing,
                tileColor = scheme.surfaceVariant, textColor = scheme.onSurfaceVariant,
                titleColor = scheme.onSurface,
                modifier = Modifier.weight(1f), pairedColumns = split == "ORDERS",
                offline = !showHeader && connected == false,
            )
            // Only this column receives the pulsing set, so highlights apply to ready numbers
            // alone.
            BoardColumn(
                title = readyLabel, tickets = ready,
                tileColor = Color(0xFFD9F5DF), textColor = Color(0xFF124C28),
                titleColor = Color(0xFF278449),
                modifier = Modifier.weight(1f), pairedColumns = split == "ORDERS",
                offline = false,
                highlighted = pulsing,
            )
            if (sidePanel != null) {
                // Weights are relative to the two columns at 1 each. EQUAL gives the panel 2/4 of
                // the width, PROMO gives it 4/6, and any other split gives it 1/3.
                val weight = when (split) { "EQUAL" -> 2f; "PROMO" -> 4f; else -> 1f }
                Box(
                    Modifier.weight(weight).fillMaxHeight(),
                    contentAlignment = Alignment.TopStart,
                ) { sidePanel() }
            }
        }
    }
}

/**
 * Maps each ticket number to how many tickets carry it, so duplicates are counted rather than
 * merged.
 */
private fun List<BoardTicket>.countsByNumber(): Map<Int, Int> =
    groupingBy { it.number }.eachCount()

@Composable
private fun BoardColumn(
    title: String,
    tickets: List<BoardTicket>,
    tileColor: Color,
    textColor: Color,
    titleColor: Color,
    modifier: Modifier,
    pairedColumns: Boolean = false,
    offline: Boolean = false,
    highlighted: Set<Int> = emptySet(),
) {
    Column(
        modifier
            .fillMaxHeight()
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(20.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                Modifier.weight(1f),
                color = titleColor,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )
            if (offline) {
                Icon(
                    Icons.Outlined.WifiOff,
                    contentDescription = tr("غير متصل بالكاشير"),
                    modifier = Modifier.size(24.dp).testTag("display-connection-lost"),
                    tint = MaterialTheme.colorScheme.error,
                )
            }
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val fontScale = LocalDensity.current.fontScale
            // An empty list counts as one digit, keeping the width and font formulas finite.
            val maxDigits = tickets.maxOfOrNull { it.number.toString().length } ?: 1
            // Pages are sized from the widest number and whether any ticket carries a tag.
            val tileMinimumWidth = (15f * maxDigits * fontScale + 12f).coerceAtLeast(76f)
            // Example: 300 dp wide with a 76 dp minimum gives 3 columns; at least 1 even when the
            // space is narrower than one tile.
            val automaticColumns = (maxWidth.value / tileMinimumWidth)
                .toInt().coerceAtLeast(1)
            // Paired mode caps the board at two tiles per row.
            val columns = if (pairedColumns) automaticColumns.coerceAtMost(2) else automaticColumns
            // Tagged tickets need a second text line, so every tile is assumed taller when any
            // ticket has a tag.
            val tileHeight = (if (tickets.any { it.tag.isNotBlank() }) 82f else 62f) * fontScale
            val rowsPerPage = (maxHeight.value / tileHeight).toInt().coerceAtLeast(1)
            val pageSize = columns * rowsPerPage
            // Ceiling division with at least one page, so an empty list still renders page 0.
            val pageCount = ((tickets.size + pageSize - 1) / pageSize).coerceAtLeast(1)
            // Remembered per pageCount, so a change in page count restarts at page 0 and the index
            // can't point past the last page.
            var page by remember(pageCount) { mutableIntStateOf(0) }
            // Restarted whenever pageCount changes; with a single page the loop body never runs
            // and the effect ends at once.
            LaunchedEffect(pageCount) {
                while (pageCount > 1) {
                    delay(8_000)
                    page = (page + 1) % pageCount
                }
            }
            // The last page may be shorter than pageSize.
            val pageTickets = tickets.drop(page * pageSize).take(pageSize)
            // The number of tiles per row (the chunk size). Outside
            // paired mode it shrinks so a short page fills rows first. Example: 4 columns, 5 rows
            // per page, 6 tickets gives ceil(6/5)=2 tiles per row, which makes 3 rows.
            val tilesPerRow = if (pairedColumns) columns
                else minOf(
                    columns,
                    ((pageTickets.size + rowsPerPage - 1) / rowsPerPage).coerceAtLeast(1),
                )
            // At least 1 so the tile-height division below never divides by zero on an empty page.
            val visibleRows = ((pageTickets.size + tilesPerRow - 1) / tilesPerRow).coerceAtLeast(1)
            Column(Modifier.fillMaxSize()) {
                if (pageCount > 1) Text(
                    "${page + 1} / $pageCount",
                    Modifier.align(Alignment.CenterHorizontally).testTag("board-page-$title"),
                    style = MaterialTheme.typography.labelSmall,
                )
                BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                    // Shares the height among the visible rows after the 6 dp gaps, capped at 110
                    // dp and kept at least 1 dp.
                    val tileHeightDp = ((maxHeight.value - (visibleRows - 1) * 6f) / visibleRows)
                        .coerceAtMost(110f).coerceAtLeast(1f)
                    val tileWidthDp = (maxWidth.value - (tilesPerRow - 1) * 6f) / tilesPerRow
                    // Uses the smaller of a height fit and a width fit. The height fit subtracts
                    // any tag line and 8 dp, then divides by a 1.3 line height; the width fit
                    // assumes about 0.68 em per digit. Both divide by fontScale, because sp is
                    // scaled again at render time. The result is clamped to 12–44. Example: 110 dp
                    // tall, 140 dp wide, 3 digits, scale 1 gives min(78.5, 62.7), capped to 44.
                    val numberSize = minOf(44f, minOf(
                        (tileHeightDp - (if (pageTickets.any { it.tag.isNotBlank() }) 23f * fontScale else 0f) - 8f) / (1.3f * fontScale),
                        (tileWidthDp - 12f) / (maxDigits * 0.68f * fontScale),
                    )).coerceAtLeast(12f)
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                        // Each chunk is one visual row of up to tilesPerRow tiles.
                        pageTickets.chunked(tilesPerRow).forEach { row ->
            Row(Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { ticket ->
                    Column(
                        Modifier.weight(1f).height(tileHeightDp.dp)
                            .background(if (ticket.number in highlighted) Color(0xFF93E4A9) else tileColor,
                                RoundedCornerShape(12.dp)),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            ticket.number.toString(), color = textColor,
                            fontSize = numberSize.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                        )
                        if (ticket.tag.isNotBlank()) {
                            Text(
                                tr("مناوبة {0}", ticket.tag),
                                color = textColor,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
                // Pads a short last row with empty weighted spacers, so its tiles keep the same
                // width as those in full rows.
                repeat(tilesPerRow - row.size) { Spacer(Modifier.weight(1f)) }
            }
                        }
                    }
                }
            }
        }
    }
}

/** Switch that hides or shows the display's shop-name bar. */
@Composable
fun DisplayHeaderVisibilityControl(showHeader: Boolean, onChange: (Boolean) -> Unit) {
    // The switch is phrased as "hide", so its checked state is the inverse of showHeader and
    // onChange receives the new showHeader value.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is picked from AppLanguage.english directly rather than through tr.
        Text(
            if (AppLanguage.english) "Hide store header" else "إخفاء شريط المتجر",
            Modifier.weight(1f),
        )
        Switch(
            checked = !showHeader,
            onCheckedChange = { onChange(!it) },
            modifier = Modifier.testTag("display-hide-header"),
        )
    }
}

/** One order on the board: its number and an optional tag shown under it (blank for none). */
data class BoardTicket(val number: Int, val tag: String)
