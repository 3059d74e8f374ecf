/*
 * Converts a 64-element argument array into a ServerConfig by reading each index as one specific
 * named field. It implements FunctionN, so callers learn the expected count from arity and then
 * call invoke, which guards the count, casts every element and builds the object in a single
 * constructor call. No state survives between calls.
 */
package llc.itdev.incy

import kotlin.jvm.functions.FunctionN

// Builds a ServerConfig from its 64 positional values.
object ArgsFactoryTwo: FunctionN<ServerConfig> {
    /**
     * FunctionN does not encode a parameter count in its type, so this property is the only place
     * it is declared; it stays equal to the size required in invoke.
     */
    override val arity: Int
        get() = 64

    /**
     * Besides plain casts, indices 3, 50, 54, 56, 62 and 63 accept any Number and call toLong, so
     * a Byte 80 yields 80L and a Double 99.99 yields 99. Indices typed Long? accept only a Long or
     * null; an Integer 30 at index 60 fails the cast.
     */
    override fun invoke(vararg args: Any?): ServerConfig {
        // The count is verified before any element is read, so a wrong-length array is reported
        // clearly instead of failing on a missing index or passing surplus values unnoticed.
        if (args.size != 64) throw IllegalArgumentException("Expected 64 arguments")
        // Indices 0, 1, 2, 4, 5, 9, 11 and 12 require non-null Strings, and null there throws.
        // Every other String? slot accepts null and passes it on as is.
        return ServerConfig(
            host = args[0] as String,
            basicPath = args[1] as String,
            protocol = args[2] as String,
            port = (args[3] as Number).toLong(),
            login = args[4] as String,
            password = args[5] as String,
            logo = args[6] as String?,
            colorText = args[7] as String?,
            colorLink = args[8] as String?,
            birthday = args[9] as String,
            interval = args[10] as Long?,
            testLabel = args[11] as String,
            logoTextUrl = args[12] as String,
            logoTextFont = args[13] as String?,
            logoTextSize = args[14] as String?,
            logoTextPosition = args[15] as String?,
            logoTextAlign = args[16] as String?,
            logoTextColor = args[17] as String?,
            logoTextBold = args[18] as String?,
            logoTextItalic = args[19] as String?,
            logoTextUnderline = args[20] as String?,
            logoImageUrl = args[21] as String?,
            logoImagePosition = args[22] as String?,
            logoImageSize = args[23] as String?,
            logoImageMargin = args[24] as String?,
            favicoText = args[25] as String?,
            favicoCountText = args[26] as String?,
            favicoTextFont = args[27] as String?,
            favicoTextSize = args[28] as String?,
            favicoColorText = args[29] as String?,
            favicoBackground = args[30] as String?,
            activeIdentity = args[31] as String?,
            identities = args[32] as String?,
            registrationInvite = args[33] as String?,
            captchaEnabled = args[34] as String?,
            emailNotifications = args[35] as String?,
            forceLogin = args[36] as Long?,
            allowLocalIP = args[37] as Long?,
            forcePostPublish = args[38] as String?,
            forceCommentPublish = args[39] as String?,
            def_mail_text_restriction = args[40] as Long?,
            def_mail_text_remove_on_delete = args[41] as String?,
            def_mail_text_mask_as_deleted = args[42] as String?,
            def_comment_restriction = args[43] as Long?,
            def_comment_remove_on_delete = args[44] as String?,
            def_comment_mask_as_deleted = args[45] as String?,
            def_notification_restriction = args[46] as String?,
            def_post_disable = args[47] as String?,
            def_post_remove_on_delete = args[48] as String?,
            def_post_mask_as_deleted = args[49] as String?,
            post_image_restriction = (args[50] as Number).toLong(),
            forbidden_words_restrict = args[51] as String?,
            forbidden_domains_restrict = args[52] as String?,
            who_view_user_profiles = args[53] as String?,
            who_view_user_list = (args[54] as Number).toLong(),
            who_view_user_android_apk_list = args[55] as String?,
            who_create_new_identities = (args[56] as Number).toLong(),
            pagination_posts = args[57] as String?,
            pagination_comments = args[58] as String?,
            pagination_chat_messages = args[59] as String?,
            up_post_text_change_to_days = args[60] as Long?,
            up_comment_text_change_to_days = args[61] as Long?,
            allowSpecCommands = (args[62] as Number).toLong(),
            identityTokens = (args[63] as Number).toLong()
        )
    }
}
