package com.jalvaren.help911.util

import com.jalvaren.help911.Call911Action
import com.jalvaren.help911.model.ContactSettings
import com.jalvaren.help911.scan.ScannedLocationData

/**
 * Provides utils to create formatted text template
 */
object BuildTextUtils {
    /**
     * Creates instance of {@link TextBuilder} and passes to {@code builder} callback to do logic or generate nested elements.
     * <p/>
     * Nested builder will be automatically created, filled in callback and joined with the separator to the main one
     *
     * @param separator the sequence of characters to be used to join each text and block
     * @param builder   nested block content to be configured
     * @return built result text
     */
    @JvmStatic
    fun buildText(separator: String, builder: (TextBuilder) -> Unit): String {
        val impl = TextBuilderImpl(separator)
        builder(impl)
        return impl.result()
    }

    @JvmStatic
    fun buildScannedLocationForSms(
        scannedLocationData: ScannedLocationData,
        contactSettings: ContactSettings?
    ): String {
        return buildText(
            "\n",
            { tb ->
                tb.text("I need help. I am nearby:")

                tb.text(scannedLocationData.getNumber())
                tb.text(scannedLocationData.getAddress())
                // City and state share one line; if both are empty the line is dropped.
                tb.block(", ", { tb2 ->
                    tb2.text(scannedLocationData.getCity())
                    tb2.text(scannedLocationData.getState())
                })
                // Floor is required here, so an empty floor also drops room, grid and note.
                // Example: floor "2", no room and grid "B4" give "2, Grid B4".
                tb.block(", ", { tb3 ->
                    // floor is required, so the whole block will not be included if it is empty
                    tb3.text(scannedLocationData.getFloor(), true)

                    // room and grid are only added together with their values, never as a bare label
                    tb3.block(" ", { tb4 ->
                        // room is optional
                        //   - 2nd param is required, so block will not be included if empty
                        tb4.text("Room")
                        tb4.text(scannedLocationData.getRoom(), true)
                    })
                    tb3.block(" ", { tb5 ->
                        // grid is optional
                        //   - 2nd param is required, so block will not be included if empty
                        tb5.text("Grid")
                        tb5.text(scannedLocationData.getGrid(), true)
                    })
                    tb3.text(scannedLocationData.getNote())
                })

                // add coord gmaps link
                val lat = scannedLocationData.getLat()
                // The map link needs both coordinates; if either is missing it is left out.
                if (lat != null) {
                    val lng = scannedLocationData.getLng()
                    if (lng != null) {
                        tb.text(Call911Action.CallOptionsUtils.googleMapLink(lat, lng))
                    }
                }

                // add murl link
                tb.text(scannedLocationData.getMurl())

                // add name in the end
                if (contactSettings != null) {
                    // The name line comes last and only when settings and a full name exist; an
                    // empty name still yields "My name is ".
                    val name = contactSettings.fullName
                    if (name != null) {
                        tb.text("My name is $name")
                    }
                }
            })
    }

    @JvmStatic
    fun buildScannedLocationForUi(
        scannedLocationData: ScannedLocationData,
        doubleBreakBeforeNotes: Boolean = false
    ): String {
        return buildText(
            "\n",
            { tb ->
                tb.text(scannedLocationData.getNumber())
                tb.text(scannedLocationData.getAddress())
                tb.block(", ", { tb2 ->
                    tb2.text(scannedLocationData.getCity())
                    tb2.text(scannedLocationData.getState())
                })
                // Unlike the SMS text, floor is optional here and is shown with a "Level" label.
                tb.block(", ", { tb3 ->
                    // room, level and grid are only added together with their values, never as a bare label
                    tb3.block(" ", { tb4 ->
                        // room is optional
                        //   - 2nd param is required, so block will not be included if empty
                        tb4.text("Room")
                        tb4.text(scannedLocationData.getRoom(), true)
                    })
                    tb3.block(" ", { tb5 ->
                        // level is optional
                        //   - 2nd param is required, so block will not be included if empty
                        tb5.text("Level")
                        tb5.text(scannedLocationData.getFloor(), true)
                    })
                    tb3.block(" ", { tb5 ->
                        // grid is optional
                        //   - 2nd param is required, so block will not be included if empty
                        tb5.text("Grid")
                        tb5.text(scannedLocationData.getGrid(), true)
                    })
                })

                // optionally put an extra line break before the notes
                tb.block(
                    "",
                    { notesBlock ->
                        notesBlock.text(if (doubleBreakBeforeNotes) "\n" else "")
                        // The block separator is empty, so the extra break is glued to the note,
                        // and an empty note drops the break too. Example: with the flag set and
                        // note "Gate", the block is "\nGate", which leaves a blank line above it.
                        notesBlock.text(scannedLocationData.getNote(), true)
                    })
            })
    }

    @JvmStatic
    fun buildScannedLocationForApi(
        prefix: String,
        scannedLocationData: ScannedLocationData
    ): String {
        // An empty prefix is skipped, so the first field then starts the text.
        return buildText(
            "\n",
            { tb ->
                tb.text(prefix)
                // Each field becomes "Label: value", e.g. "Building N: 12", and is dropped when
                // its value is empty.
                tb.block(
                    ": ",
                    { tb2 ->
                        tb2.text("Building N")
                        tb2.text(scannedLocationData.getNumber(), true)
                    })
                tb.block(
                    ": ",
                    { tb3 ->
                        tb3.text("FL")
                        tb3.text(scannedLocationData.getFloor(), true)
                    })
                tb.block(
                    ": ",
                    { tb4 ->
                        tb4.text("RM")
                        tb4.text(scannedLocationData.getRoom(), true)
                    })
                tb.block(
                    ": ",
                    { tb5 ->
                        tb5.text("MURL")
                        tb5.text(scannedLocationData.getMurl(), true)
                    })
            })
    }
}
