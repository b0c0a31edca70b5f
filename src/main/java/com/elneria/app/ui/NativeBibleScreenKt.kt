package com.elneria.app.ui

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elneria.app.data.MinutoApi
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeBibleScreen(api: MinutoApi) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val c = MaterialTheme.colorScheme
    val prefs = LocalMinutoUserPreferences.current
    val liveDaily = MinutoLiveFeed.daily
    val readerListState = rememberLazyListState()

    var books by remember { mutableStateOf(emptyList<BibleBook>()) }
    var daily by remember { mutableStateOf<BibleVerse?>(null) }
    var favorites by remember { mutableStateOf(emptyList<BibleVerse>()) }
    var chapterVerses by remember { mutableStateOf(emptyList<BibleVerse>()) }
    var notes by remember { mutableStateOf(emptyList<BibleVerse>()) }
    var selectedBook by remember { mutableStateOf<BibleBook?>(null) }
    var selectedChapter by remember { mutableIntStateOf(1) }
    var focusVerse by remember { mutableIntStateOf(0) }
    var view by remember { mutableStateOf(BibleView.READER) }
    var search by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var followMessage by remember { mutableStateOf<String?>(null) }

    var sheetStep by remember { mutableStateOf<BibleStep?>(null) }
    var sheetTestament by remember { mutableStateOf("OT") }
    var sheetBook by remember { mutableStateOf<BibleBook?>(null) }
    var sheetChapter by remember { mutableIntStateOf(1) }
    var sheetVerses by remember { mutableStateOf(emptyList<BibleVerse>()) }
    var sheetLoading by remember { mutableStateOf(false) }
    var sheetError by remember { mutableStateOf<String?>(null) }

    // Lectura en voz.
    var speechReady by remember { mutableStateOf(false) }
    val tts = remember {
        // The callback can fire after the first composition, so speechReady stays false until the
        // engine reports SUCCESS. Any other status keeps speech off.
        TextToSpeech(context) { status -> speechReady = status == TextToSpeech.SUCCESS }
    }
    // The engine holds resources, so it is stopped and shut down when this screen leaves
    // composition. Since tts is remembered, this runs only once.
    DisposableEffect(tts) {
        onDispose {
            tts.stop()
            tts.shutdown()
        }
    }

    // Books and the daily verse load in two separate try blocks, so a failed book list still lets
    // the daily verse and favorites load. A failed daily verse is ignored without any message.
    LaunchedEffect(Unit) {
        loading = true
        try {
            // An empty list, as opposed to an exception, means the API answered but returned no
            // books. It gets its own error message.
            books = parseBibleBooks(api.bibleBooks())
            if (books.isEmpty()) {
                error = "No se pudo cargar la lista de libros desde la API."
            }
        } catch (e: Exception) {
            error = "No se cargaron los libros: ${e.message ?: "sin conexión"}"
        }

        try {
            val raw = api.bibleDaily()
            val verses = parseBibleVerses(raw, null, 0)
            var inferred = verses.firstOrNull()
            // When the response holds no verse list, this tries "daily", then "verse", then
            // "dailyVerse", and finally the root object itself, so one of these shapes is enough
            // to produce a verse.
            if (inferred == null) {
                val r = raw
                val nested = r.optJSONObject("daily")
                    ?: r.optJSONObject("verse")
                    ?: r.optJSONObject("dailyVerse")
                    ?: r
                inferred = parseBibleVerse(nested, null, 0)
            }
            // El versículo en vivo tiene prioridad sobre el de la API.
            if (MinutoLiveFeed.daily == null) {
                daily = inferred
            }
        } catch (_: Exception) {
        }

        // The favorites refresh runs after both requests, whatever their outcome, so loading
        // always returns to false unless the refresh itself throws.
        refreshFavorites()
        loading = false
    }

    // Mientras haya versículo en vivo, reemplaza al diario.
    LaunchedEffect(liveDaily) {
        // A null live verse leaves the current daily verse in place, so the API verse stays
        // visible when the live verse disappears.
        liveDaily?.let { verse ->
            daily = BibleVerse(
                verse.bookCode,
                verse.bookName,
                verse.chapter,
                verse.verse,
                verse.text,
            )
        }
    }

    // Lleva el lector al versículo enfocado.
    LaunchedEffect(view, selectedBook?.code, selectedChapter, focusVerse, chapterVerses) {
        // focusVerse starts at 0, which means no verse is focused, so no scroll happens until a
        // verse is picked in the sheet.
        if (view == BibleView.READER && focusVerse > 0 && chapterVerses.isNotEmpty()) {
            val index = chapterVerses.indexOfFirst { it.verse == focusVerse }
            // If the focused verse is missing from the loaded chapter, indexOfFirst returns -1 and
            // no scroll happens.
            if (index >= 0) {
                // The item index is offset by 7 from the verse's position in chapterVerses, and 90
                // is a pixel offset; if items are added to or removed from the top of the list,
                // this offset must change with them.
                readerListState.animateScrollToItem(index + 7, 90)
            }
        }
    }

    // El aviso se oculta solo tras unos segundos.
    LaunchedEffect(followMessage) {
        // A new message restarts the effect and cancels the pending delay, so each message stays
        // visible for the full 3.2 seconds.
        if (followMessage != null) {
            delay(3200L)
            followMessage = null
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(c.background),
        state = readerListState,
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(chapterVerses) { verse ->
            Text(
                text = "${verse.verse} ${verse.text}",
                color = c.onSurface,
            )
        }
    }

    // A null sheetStep means the sheet is closed. Dismissing the sheet or pressing the close
    // button sets it back to null.
    if (sheetStep != null) {
        ModalBottomSheet(
            onDismissRequest = { sheetStep = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = c.surface,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 18.dp)
                    .padding(bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Back steps from VERSES to CHAPTERS, and from any other step to BOOKS. It
                    // also clears any sheet error.
                    if (sheetStep != BibleStep.BOOKS) {
                        IconButton(onClick = {
                            sheetStep = if (sheetStep == BibleStep.VERSES) BibleStep.CHAPTERS else BibleStep.BOOKS
                            sheetError = null
                        }) {
                            Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
                        }
                    }
                    Text(
                        text = when (sheetStep) {
                            BibleStep.BOOKS -> if (sheetTestament == "OT") "Antiguo Testamento" else "Nuevo Testamento"
                            BibleStep.CHAPTERS -> "${sheetBook?.name ?: "Libro"} · capítulos"
                            BibleStep.VERSES -> "${sheetBook?.name ?: "Libro"} ${sheetChapter} · versículos"
                            else -> "Biblia"
                        },
                        color = c.onSurface,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = { sheetStep = null }) {
                        Icon(Icons.Rounded.Close, contentDescription = "Cerrar")
                    }
                }

                sheetError?.let { msg ->
                    Text(
                        text = msg,
                        color = c.error,
                        fontSize = 12.sp,
                    )
                }

                when (sheetStep) {
                    BibleStep.BOOKS -> {
                        // Books are filtered by the selected testament code ("OT" or, otherwise,
                        // the other testament). If nothing loaded, a warning is shown above an
                        // empty grid.
                        val list = books.filter { it.testament == sheetTestament }
                        if (list.isEmpty()) {
                            Text(
                                text = "No se cargaron los libros. Revisa la conexión.",
                            )
                        }
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(2),
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(385.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Book codes are used as keys, so they must be unique within one
                            // testament, or the grid will throw.
                            items(list, key = { it.code }) { book ->
                                Surface(
                                    onClick = {
                                        sheetBook = book
                                        sheetStep = BibleStep.CHAPTERS
                                    },
                                    shape = RoundedCornerShape(9.dp),
                                    color = c.surface,
                                    border = BorderStroke(1.dp, c.outline.copy(alpha = 0.35f)),
                                ) {
                                    Text(
                                        text = book.name,
                                        color = c.onSurface,
                                        fontSize = 12.5.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        maxLines = 1,
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 10.dp),
                                    )
                                }
                            }
                        }
                    }

                    BibleStep.CHAPTERS -> {
                        // Without a selected book there are no chapters to list, so the column
                        // content stops here.
                        val book = sheetBook ?: return@Column
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(5),
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(350.dp),
                            verticalArrangement = Arrangement.spacedBy(7.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Chapters run from 1 through book.chapters. A count of zero or less
                            // gives an empty grid.
                            items((1..book.chapters).toList()) { chapter ->
                                Surface(
                                    onClick = {
                                        sheetChapter = chapter
                                        sheetStep = BibleStep.VERSES
                                        sheetError = null
                                    },
                                    shape = RoundedCornerShape(9.dp),
                                    color = c.surface,
                                    border = BorderStroke(1.dp, c.outline.copy(alpha = 0.35f)),
                                ) {
                                    Text(
                                        text = "$chapter",
                                        color = c.onSurface,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                        modifier = Modifier
                                            .padding(horizontal = 8.dp, vertical = 10.dp)
                                            .fillMaxWidth(),
                                    )
                                }
                            }
                        }
                    }

                    BibleStep.VERSES -> {
                        if (sheetLoading) {
                            LinearProgressIndicator(
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Text(
                                text = "Consultando los números de versículos…",
                                fontSize = 12.sp,
                            )
                        }
                        val book = sheetBook
                        // The grid appears only once verses are loaded; while sheetLoading is
                        // true, only the progress bar is shown.
                        if (book != null && sheetVerses.isNotEmpty()) {
                            Text(
                                text = "Selecciona el número para abrir el capítulo completo.",
                                color = c.onSurfaceVariant,
                                fontSize = 12.sp,
                            )
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(6),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(320.dp),
                                verticalArrangement = Arrangement.spacedBy(7.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Verse numbers are used as keys, so a chapter must not repeat a
                                // verse number.
                                items(sheetVerses, key = { it.verse }) { v ->
                                    Surface(
                                        onClick = {
                                            selectedBook = book
                                            selectedChapter = sheetChapter
                                            chapterVerses = sheetVerses
                                            focusVerse = v.verse
                                            view = BibleView.READER
                                            error = null
                                            sheetStep = null
                                        },
                                        shape = RoundedCornerShape(9.dp),
                                        color = c.surface,
                                        border = BorderStroke(1.dp, c.outline.copy(alpha = 0.35f)),
                                    ) {
                                        Text(
                                            text = "${v.verse}",
                                            color = c.onSurface,
                                            fontSize = 12.5.sp,
                                            fontWeight = FontWeight.Bold,
                                            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                                            maxLines = 1,
                                            modifier = Modifier
                                                .padding(horizontal = 6.dp, vertical = 10.dp)
                                                .fillMaxWidth(),
                                        )
                                    }
                                }
                            }
                        }
                    }
                    null -> {}
                }
            }
        }
    }
}
