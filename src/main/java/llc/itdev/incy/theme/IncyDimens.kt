/*
 * Bundles spacing, radius, elevation and pane sizes into one default dimension set.
 */
package llc.itdev.incy.theme

data class IncyDimens(
    val spacing: Spacing = Spacing(),
    val radius: Radius = Radius(),
    val elevation: Elevation = Elevation(),
    val pane: Pane = Pane(),
)
