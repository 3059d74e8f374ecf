package llc.itdev.incy.domain.model

import kotlinx.serialization.Serializable

/**
 * Палитра провайдера.
 *
 * Все цветовые поля nullable: незаданное поле остаётся `null`.
 */
@Serializable
data class ProviderTheme(
    /** Мастер-флаг палитры; по умолчанию выключен. */
    val enabled: Boolean = false,

    /** Поверхность по умолчанию — тёмная. */
    val darkMode: Boolean = true,

    val accent: String? = null,

    val accentSecondary: String? = null,

    val background: String? = null,
    val card: String? = null,
    val surface: String? = null,

    val textPrimary: String? = null,
    val textSecondary: String? = null,

    val accentGradient: GradientData? = null,

    val backgroundGradient: BackgroundGradientData? = null,
)
