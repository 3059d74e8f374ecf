package llc.itdev.incy.util

/**
 * Маппинг кодов стран (ISO 3166-1 alpha-2) → русские названия.
 *
 * Флаг страны также преобразуется в код через [flagToCountryCode].
 */
object CountryCodes {

    /** Код (en) → Название (ru). */
    private val ru: Map<String, String> = mapOf(
        "RU" to "Россия",
        "DE" to "Германия",
        "NL" to "Нидерланды",
        "GB" to "Великобритания",
        "FR" to "Франция",
        "FI" to "Финляндия",
        "SE" to "Швеция",
        "NO" to "Норвегия",
        "CH" to "Швейцария",
        "AT" to "Австрия",
        "PL" to "Польша",
        "CZ" to "Чехия",
        "IT" to "Италия",
        "ES" to "Испания",
        "PT" to "Португалия",
        "IE" to "Ирландия",
        "DK" to "Дания",
        "BE" to "Бельгия",
        "LU" to "Люксембург",
        "IS" to "Исландия",
        "RO" to "Румыния",
        "BG" to "Болгария",
        "HR" to "Хорватия",
        "RS" to "Сербия",
        "HU" to "Венгрия",
        "SK" to "Словакия",
        "SI" to "Словения",
        "GR" to "Греция",
        "CY" to "Кипр",
        "EE" to "Эстония",
        "LV" to "Латвия",
        "LT" to "Литва",
        "MD" to "Молдова",
        "GE" to "Грузия",
        "AM" to "Армения",
        "AZ" to "Азербайджан",
        "US" to "США",
        "CA" to "Канада",
        "BR" to "Бразилия",
        "MX" to "Мексика",
        "AR" to "Аргентина",
        "JP" to "Япония",
        "SG" to "Сингапур",
        "HK" to "Гонконг",
        "TW" to "Тайвань",
        "KR" to "Корея",
        "IN" to "Индия",
        "TR" to "Турция",
        "UA" to "Украина",
        "KZ" to "Казахстан",
        "BY" to "Беларусь",
        "IL" to "Израиль",
        "AE" to "ОАЭ",
        "SA" to "Саудовская Аравия",
        "TH" to "Таиланд",
        "VN" to "Вьетнам",
        "ID" to "Индонезия",
        "MY" to "Малайзия",
        "PH" to "Филиппины",
        "AU" to "Австралия",
        "NZ" to "Новая Зеландия",
        "ZA" to "ЮАР"
    )

    /**
     * Преобразует эмоджи-флаг страны в двухбуквенный код ISO 3166-1 alpha-2.
     *
     * Региональные индикаторы Unicode:
     *   🇷🇺 = U+1F1F7 U+1F1FA
     *   🇷 = U+1F1F7 = U+1F1E6 + ('R' − 'A')
     *   🇺 = U+1F1FA = U+1F1E6 + ('U' − 'A')
     *
     * Поэтому код = char1 = codePoint1 - 0x1F1E6 + 0x41, аналогично для char2.
     *
     * @param flag Эмоджи-флаг, например "🇷🇺"
     * @return Двухбуквенный код "RU" или null
     */
    fun flagToCountryCode(flag: String): String? {
        if (flag.isEmpty()) return null
        // Each regional indicator lies outside the BMP and takes two UTF-16 chars. Working on code
        // points keeps one indicator as one element.
        val codePoints = flag.codePoints().toArray()
        // Fewer than two code points returns null. Anything after the first two code points is
        // ignored.
        if (codePoints.size < 2) return null

        val cp1 = codePoints[0]
        val cp2 = codePoints[1]

        // Проверяем, что это региональные индикаторы (U+1F1E6 .. U+1F1FF)
        val isRegionalIndicator = { cp: Int -> cp in 0x1F1E6..0x1F1FF }

        // Both code points must be indicators, so a single flag followed by plain text or any
        // other emoji returns null.
        if (!isRegionalIndicator(cp1) || !isRegionalIndicator(cp2)) return null

        // For 🇷, 0x1F1F7 - 0x1F1E6 = 17, and 'A' + 17 = 'R'. The range check keeps the offset
        // within 0..25, which always yields A..Z.
        val char1 = ('A'.code + (cp1 - 0x1F1E6)).toChar()
        val char2 = ('A'.code + (cp2 - 0x1F1E6)).toChar()
        // The pair is not checked against the ru map, so any two letters are returned, including
        // codes absent from it.
        return "$char1$char2"
    }
}
