/*
 * Opens FirmwareValueInputDialog prefilled with the item's value and name. On confirm it encodes
 * the typed text by item.writeType, pads it with zeros to exactly item.maxLength bytes and sends
 * it through adapter.dataListener. Only after a successful length check does it store the text on
 * the item and redraw valueTv, so rejected input leaves the shown value unchanged.
 */
package com.calvadex.commonui.home

import android.view.View
import android.widget.TextView
import com.calvadex.commonui.R
import com.calvadex.commonui.dialog.FirmwareValueInputDialog
import com.calvadex.commonui.network.bean.DeviceFirmwareInfo
import com.calvadex.commonutils.utils.Kit
import com.soltavex.support.ble.utils.BufferBuilder

internal class ValueInputClickListener(
    private val adapter: SystemInfoChildAdapter,
    private val item: DeviceFirmwareInfo,
    private val valueTv: TextView
) : View.OnClickListener {

    override fun onClick(v: View?) {

        val dialog = FirmwareValueInputDialog(
            adapter.context,
            item.value,
            item.name,
            item.writeType
        )
        dialog.setOnConfirmListener(object : FirmwareValueInputDialog.OnConfirmListener {
            // Closing the dialog sends nothing and changes nothing.
            override fun onClose() {
            }

            override fun onConfirm(content: String) {
                val buffer: ByteArray
                // writeType 3 parses the text as an integer and writes it as one signed byte;
                // empty input becomes 0, and non-numeric text makes toInt throw
                // NumberFormatException.
                if (item.writeType == 3) {
                    val value = if (content.isNotEmpty()) {
                        content.toInt()
                    } else {
                        0
                    }
                    buffer = BufferBuilder().putS8(value).buffer()
                } else {
                    // Every other writeType sends the text through BufferBuilder.putString.
                    buffer = BufferBuilder().putString(content).buffer()
                }

                // The payload is always item.maxLength bytes, so longer encoded input is refused
                // and nothing is sent. A 2-byte encoding with maxLength 8 gets 6 trailing zero bytes.
                if (buffer.size > item.maxLength) {
                    Kit.showErrorToast(R.string.content_length_exceeded)
                    return
                }
                val sendBuffer = ByteArray(item.maxLength)
                System.arraycopy(buffer, 0, sendBuffer, 0, buffer.size)
                for (i in buffer.size..item.maxLength - 1) {
                    sendBuffer[i] = 0
                }
                // The raw text is stored, not the padded bytes that are sent.
                item.value = content
                adapter.setContent(valueTv, item)
                adapter.dataListener.sendData(item.dataTable, item.dataAddress, sendBuffer)
            }

        })
        dialog.show()
    }
}
