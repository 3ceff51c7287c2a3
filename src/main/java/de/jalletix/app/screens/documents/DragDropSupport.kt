/*
 * Turns a Compose modifier into a desktop file drop zone. Enter, exit and end events report hover
 * to the caller, and a drop clears it first. The drop is then unwrapped to its AWT drop event, and
 * its file list is read fully into memory as PickedFile values, each with a MIME type taken from
 * the file name's extension, before being handed to onFilesDropped.
 */
package de.jalletix.app.screens.documents

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTargetDropEvent
import java.io.File
import kotlin.io.readBytes

/**
 * Nimmt per Drag & Drop abgelegte Dateien an, meldet den Hover-Zustand und
 * übergibt die gelesenen Dateien an [onFilesDropped].
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.fileDropTarget(
    onHoverChange: (Boolean) -> Unit,
    onFilesDropped: (List<PickedFile>) -> Unit,
): Modifier =
    this.dragAndDropTarget(
        shouldStartDragAndDrop = { true },
        target = object : DragAndDropTarget {
            override fun onEntered(event: DragAndDropEvent) = onHoverChange(true)
            override fun onExited(event: DragAndDropEvent) = onHoverChange(false)
            override fun onEnded(event: DragAndDropEvent) = onHoverChange(false)
            override fun onDrop(event: DragAndDropEvent): Boolean {
                onHoverChange(false)
                // Drops that carry no AWT drop event are refused without being accepted.
                val native = event.nativeEvent as? DropTargetDropEvent ?: return false
                if (!native.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return false
                return try {
                    // The drop is accepted before its transfer data is read, and every path after
                    // this ends in dropComplete.
                    native.acceptDrop(DnDConstants.ACTION_COPY)
                    @Suppress("UNCHECKED_CAST")
                    val files: List<File> =
                        (native.transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<*>)
                            ?.map { it as File }
                            ?.filter { it.isFile }
                            ?: emptyList()
                    // Every file is read whole before the drop completes, so one read failure
                    // falls to the catch and rejects the whole drop.
                    val picked = files.map { file -> PickedFile(file.name, file.readBytes(), mimeTypeForExtension(file.name)) }
                    native.dropComplete(files.isNotEmpty())
                    // Because directories were filtered out, dropping only two folders leaves an
                    // empty list: the drop completes as failed and the callback is not called.
                    if (files.isEmpty()) return false
                    onFilesDropped(picked)
                    true
                } catch (e: Exception) {
                    // This also covers a list element that is not a File.
                    native.dropComplete(false)
                    false
                }
            }
        },
    )
