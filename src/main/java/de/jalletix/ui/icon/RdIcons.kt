/*
 * Holds the ligature names that callers pass as the name argument of Icon, which draws that text
 * in the icon font so the ligature turns the word into its glyph. Each value is a compile-time
 * constant, and grouping comments only sort them by where the app uses them.
 */
package de.jalletix.ui.icon

/**
 * Ligatur-Namen der Material Symbols, die in Jalletix verwendet werden.
 */
object RdIcons {
    // Start & Navigation
    const val SpaceDashboard = "space_dashboard"
    const val Description = "description"

    // Belegarten
    const val RequestQuote = "request_quote"
    const val Assignment = "assignment"
    const val LocalShipping = "local_shipping"
    const val CurrencyExchange = "currency_exchange"
    const val NotificationImportant = "notification_important"
    const val Inbox = "inbox"

    // Erfassen & Ablage
    const val DocumentScanner = "document_scanner"
    const val UploadFile = "upload_file"
    const val ShoppingBag = "shopping_bag"
    const val AccountBalance = "account_balance"
    const val MenuBook = "menu_book"
    const val Percent = "percent"
    const val Folder = "folder"
    const val FolderZip = "folder_zip"

    // Auswertung
    const val Monitoring = "monitoring"
    const val Insights = "insights"
    const val Group = "group"
    /**
     * Values keep the font's snake_case spelling while the constant uses camel case, so
     * "inventory_2" becomes Inventory2.
     */
    const val Inventory2 = "inventory_2"

    // Stammdaten
    const val Settings = "settings"
    const val Lock = "lock"

    // Chrome & Aktionen
    const val Search = "search"
    const val Notifications = "notifications"
    const val ChevronRight = "chevron_right"
    const val ArrowForward = "arrow_forward"
    const val ArrowBack = "arrow_back"
    const val Add = "add"
    const val Download = "download"
    const val Print = "print"
    const val EditNote = "edit_note"
    const val EditDocument = "edit_document"
    const val CalendarToday = "calendar_today"
    const val FilterList = "filter_list"
    const val Remove = "remove"
    const val Close = "close"
    const val DockToRight = "dock_to_right"
    const val UnfoldMore = "unfold_more"

    // Status
    const val CheckCircle = "check_circle"
    const val Check = "check"
    const val Warning = "warning"
    /**
     * Use this as RdIcons.Error; written unqualified outside this object, Error normally resolves
     * to Kotlin's Error class instead.
     */
    const val Error = "error"
    const val Info = "info"
    const val ReceiptLong = "receipt_long"

    // Stammdaten / Bereiche
    const val Science = "science"
    const val ShieldLock = "shield_lock"
    const val CropSquare = "crop_square"
    const val TrendingUp = "trending_up"
    const val Savings = "savings"
    const val HourglassTop = "hourglass_top"
    const val SouthWest = "south_west"
    const val NorthEast = "north_east"
    const val SyncAlt = "sync_alt"
    const val EventRepeat = "event_repeat"
    const val Rule = "rule"

    // Einstellungen
    const val AddBusiness = "add_business"
    /**
     * A new icon needs a constant whose value matches the font's ligature name exactly, since Icon
     * passes it through as plain text.
     */
    const val SettingsBackupRestore = "settings_backup_restore"
}
