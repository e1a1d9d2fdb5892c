/*
 * Translates fixed Russian interface strings into the device's language and fills numbered
 * placeholders with caller values. The LANGS list and the TABLE map work as a pair. A Russian
 * source string is the key into TABLE, and the position of the system language in LANGS picks the
 * column of the translation array. T is the only entry point. It reads the default locale on every
 * call, chooses a template, then replaces {0}, {1} and so on with its arguments in order. Nothing
 * is cached, so a locale change takes effect on the next call.
 */
package local.oeffner.android

import java.util.Locale

// Мини-перевод: русский — основной и запасной (если перевода нет).
// Перевод выбирается по языку системы. Шаблоны с {0}, {1} — для
// подстановки значений.
private val LANGS = listOf("en", "de", "fr", "it", "es")

/**
 * Keys must match the caller's Russian text exactly, character for character, including leading
 * spaces (as in "  — на связи"), punctuation and guillemets. A key that differs in any way is not
 * found, and T returns the Russian text unchanged in every language. Each value array is
 * positional and must follow LANGS order: index 0 English, 1 German, 2 French, 3 Italian, 4
 * Spanish. Adding a language means appending its code to LANGS and a matching entry at the same
 * index in every array. If two entries in mapOf share a key, the later one wins.
 */
private val TABLE = mapOf(
    "Разработчик: {0}" to arrayOf("Developer: {0}", "Entwickler: {0}", "Développeur : {0}", "Sviluppatore: {0}", "Desarrollador: {0}"),
    "  — на связи" to arrayOf("  — connected", "  – verbunden", "  — connecté", "  — connesso", "  — conectado"),
    "Bluetooth выключен" to arrayOf("Bluetooth is off", "Bluetooth ist aus", "Bluetooth désactivé", "Bluetooth disattivato", "Bluetooth desactivado"),
    "Mac не найден за 60 с (устройств Apple рядом: {0}). Mac рядом и ÖFFNER на нём открыт?" to arrayOf("Mac not found in 60 s (Apple devices nearby: {0}). Is the Mac close and is ÖFFNER open on it?", "Mac in 60 s nicht gefunden (Apple-Geräte in der Nähe: {0}). Ist der Mac nah und ÖFFNER darauf geöffnet?", "Mac introuvable en 60 s (appareils Apple à proximité : {0}). Le Mac est-il proche et ÖFFNER ouvert dessus ?", "Mac non trovato in 60 s (dispositivi Apple vicini: {0}). Il Mac è vicino e ÖFFNER è aperto?", "No se encontró el Mac en 60 s (dispositivos Apple cerca: {0}). ¿Está el Mac cerca y ÖFFNER abierto en él?"),
    "Mac не найден" to arrayOf("Mac not found", "Mac nicht gefunden", "Mac introuvable", "Mac non trovato", "Mac no encontrado"),
    "Mac обновил ÖFFNER — переподключаюсь" to arrayOf("The Mac updated ÖFFNER — reconnecting", "Der Mac hat ÖFFNER aktualisiert – verbinde neu", "Le Mac a mis à jour ÖFFNER — reconnexion", "Il Mac ha aggiornato ÖFFNER — mi ricollego", "El Mac actualizó ÖFFNER: reconectando"),
    "Mac отказал: {0}" to arrayOf("The Mac refused: {0}", "Der Mac hat abgelehnt: {0}", "Le Mac a refusé : {0}", "Il Mac ha rifiutato: {0}", "El Mac rechazó: {0}"),
    "«{0}» на связи — Mac откроется, когда телефон рядом" to arrayOf("“{0}” connected — the Mac will unlock when the phone is nearby", "„{0}“ verbunden – der Mac wird entsperrt, wenn das Smartphone in der Nähe ist", "« {0} » connecté — le Mac s’ouvrira quand le téléphone sera à proximité", "«{0}» connesso — il Mac si sbloccherà quando il telefono è vicino", "«{0}» conectado: el Mac se abrirá cuando el móvil esté cerca"),
    "«{0}» на связи" to arrayOf("“{0}” connected", "„{0}“ verbunden", "« {0} » connecté", "«{0}» connesso", "«{0}» conectado"),
    "«{0}» — не тот Mac" to arrayOf("“{0}” — not the right Mac", "„{0}“ – nicht der richtige Mac", "« {0} » — ce n’est pas le bon Mac", "«{0}» — non è il Mac giusto", "«{0}»: no es el Mac correcto"),
    "ÖFFNER включён" to arrayOf("ÖFFNER on", "ÖFFNER an", "ÖFFNER activé", "ÖFFNER attivo", "ÖFFNER activado"),
    "Вставить ссылку" to arrayOf("Paste link", "Link einsetzen", "Coller le lien", "Incolla link", "Pegar enlace"),
    "Выключен: Mac не откроется по телефону" to arrayOf("Off: the Mac won’t unlock with the phone", "Aus: Der Mac wird nicht per Smartphone entsperrt", "Désactivé : le Mac ne s’ouvrira pas avec le téléphone", "Disattivato: il Mac non si sbloccherà con il telefono", "Desactivado: el Mac no se abrirá con el móvil"),
    "Выключено" to arrayOf("Off", "Aus", "Désactivé", "Disattivato", "Desactivado"),
    "Готово: «{0}» привязан" to arrayOf("Done: “{0}” paired", "Fertig: „{0}“ gekoppelt", "Terminé : « {0} » associé", "Fatto: «{0}» abbinato", "Listo: «{0}» vinculado"),
    "Журнал" to arrayOf("Log", "Protokoll", "Journal", "Registro", "Registro"),
    "Ищу Mac по Bluetooth…" to arrayOf("Looking for the Mac over Bluetooth…", "Suche den Mac über Bluetooth…", "Recherche du Mac en Bluetooth…", "Cerco il Mac via Bluetooth…", "Buscando el Mac por Bluetooth…"),
    "На Mac старая версия ÖFFNER — нет режима «рядом»" to arrayOf("The Mac has an old ÖFFNER — no “nearby” mode", "Auf dem Mac läuft ein altes ÖFFNER – kein „Nähe“-Modus", "Le Mac a une ancienne version d’ÖFFNER — pas de mode « à proximité »", "Sul Mac c’è una vecchia versione di ÖFFNER — niente modalità «vicino»", "El Mac tiene un ÖFFNER antiguo: no hay modo «cerca»"),
    "Не запущено" to arrayOf("Not started", "Nicht gestartet", "Non démarré", "Non avviato", "No iniciado"),
    "Не понял данные Mac" to arrayOf("Couldn’t read the Mac’s data", "Daten des Mac nicht verstanden", "Données du Mac illisibles", "Dati del Mac non leggibili", "No se entendieron los datos del Mac"),
    "Нет разрешения на Bluetooth — без него ÖFFNER не работает" to arrayOf("No Bluetooth permission — ÖFFNER can’t work without it", "Keine Bluetooth-Berechtigung – ohne sie funktioniert ÖFFNER nicht", "Pas d’autorisation Bluetooth — ÖFFNER ne peut pas fonctionner sans", "Nessun permesso Bluetooth — senza ÖFFNER non funziona", "Sin permiso de Bluetooth: ÖFFNER no funciona sin él"),
    "Отправил код на «{0}»…" to arrayOf("Sent the code to “{0}”…", "Code an „{0}“ gesendet…", "Code envoyé à « {0} »…", "Codice inviato a «{0}»…", "Código enviado a «{0}»…"),
    "Очистить" to arrayOf("Clear", "Löschen", "Effacer", "Svuota", "Borrar"),
    "Ошибка записи ({0})" to arrayOf("Write error ({0})", "Schreibfehler ({0})", "Erreur d’écriture ({0})", "Errore di scrittura ({0})", "Error de escritura ({0})"),
    "Подключён, ищу сервис ÖFFNER" to arrayOf("Connected, looking for the ÖFFNER service", "Verbunden, suche den ÖFFNER-Dienst", "Connecté, recherche du service ÖFFNER", "Connesso, cerco il servizio ÖFFNER", "Conectado, buscando el servicio de ÖFFNER"),
    "Пока ни одного Mac" to arrayOf("No Mac yet", "Noch kein Mac", "Aucun Mac pour l’instant", "Ancora nessun Mac", "Aún no hay ningún Mac"),
    "Привязать Mac: на Mac открой ÖFFNER → «iPhone/Android» → «Подключить Android…», потом нажми здесь «Сканировать QR-код»." to arrayOf("Pair a Mac: on the Mac open ÖFFNER → “iPhone/Android” → “Connect Android…”, then tap “Scan QR code” here.", "Mac koppeln: Öffne auf dem Mac ÖFFNER → „iPhone/Android“ → „Android verbinden…“ und tippe hier auf „QR-Code scannen“.", "Associer un Mac : sur le Mac, ouvre ÖFFNER → « iPhone/Android » → « Connecter un Android… », puis touche « Scanner le QR code » ici.", "Abbina un Mac: sul Mac apri ÖFFNER → «iPhone/Android» → «Collega Android…», poi tocca qui «Scansiona QR code».", "Vincular un Mac: en el Mac abre ÖFFNER → «iPhone/Android» → «Conectar Android…» y toca aquí «Escanear código QR»."),
    "Привязка к «{0}»: ищу по Bluetooth…" to arrayOf("Pairing with “{0}”: looking over Bluetooth…", "Kopplung mit „{0}“: suche über Bluetooth…", "Association avec « {0} » : recherche en Bluetooth…", "Abbinamento con «{0}»: cerco via Bluetooth…", "Vinculando con «{0}»: buscando por Bluetooth…"),
    "Проверяю устройство Apple рядом…" to arrayOf("Checking an Apple device nearby…", "Prüfe ein Apple-Gerät in der Nähe…", "Vérification d’un appareil Apple à proximité…", "Controllo un dispositivo Apple vicino…", "Comprobando un dispositivo Apple cercano…"),
    "Связь с Mac потеряна — ищу снова" to arrayOf("Lost the Mac — searching again", "Verbindung zum Mac verloren – suche erneut", "Connexion au Mac perdue — nouvelle recherche", "Connessione al Mac persa — cerco di nuovo", "Se perdió el Mac: buscando otra vez"),
    "Связь с Mac" to arrayOf("Connection to Mac", "Verbindung zum Mac", "Connexion au Mac", "Connessione al Mac", "Conexión con el Mac"),
    "Сканер не открылся: {0}" to arrayOf("The scanner didn’t open: {0}", "Scanner nicht geöffnet: {0}", "Le scanner ne s’est pas ouvert : {0}", "Lo scanner non si è aperto: {0}", "El escáner no se abrió: {0}"),
    "Сканировать QR-код" to arrayOf("Scan QR code", "QR-Code scannen", "Scanner le QR code", "Scansiona QR code", "Escanear código QR"),
    "За последние 3 часа" to arrayOf("Last 3 hours", "Letzte 3 Stunden", "3 dernières heures", "Ultime 3 ore", "Últimas 3 horas"),
    "За сутки" to arrayOf("Last 24 hours", "Letzte 24 Stunden", "Dernières 24 heures", "Ultime 24 ore", "Últimas 24 horas"),
    "Весь журнал" to arrayOf("Whole log", "Gesamtes Protokoll", "Tout le journal", "Tutto il registro", "Todo el registro"),
    "Скопировано" to arrayOf("Copied", "Kopiert", "Copié", "Copiato", "Copiado"),
    "Скопировать" to arrayOf("Copy", "Kopieren", "Copier", "Copia", "Copiar"),
    "Скопируй ссылку oeffner://… и нажми снова" to arrayOf("Copy the oeffner://… link and tap again", "Kopiere den Link oeffner://… und tippe erneut", "Copie le lien oeffner://… et touche à nouveau", "Copia il link oeffner://… e tocca di nuovo", "Copia el enlace oeffner://… y toca de nuevo"),
    "Смартфон рядом — Mac открывается сам" to arrayOf("Phone nearby — the Mac unlocks by itself", "Smartphone in der Nähe – der Mac entsperrt sich selbst", "Téléphone à proximité — le Mac s’ouvre tout seul", "Telefono vicino — il Mac si sblocca da solo", "Móvil cerca: el Mac se abre solo"),
    "У Mac нет привязки — обнови ÖFFNER на Mac" to arrayOf("The Mac has no pairing — update ÖFFNER on the Mac", "Der Mac kann nicht koppeln – aktualisiere ÖFFNER auf dem Mac", "Le Mac n’a pas d’association — mets à jour ÖFFNER sur le Mac", "Il Mac non ha l’abbinamento — aggiorna ÖFFNER sul Mac", "El Mac no tiene vinculación: actualiza ÖFFNER en el Mac"),
    "Это QR-код для скачивания приложения. На Mac нажми «Приложение установлено — дальше» и отсканируй новый QR-код." to arrayOf("This QR code is for downloading the app. On the Mac click “App installed — next” and scan the new QR code.", "Dieser QR-Code dient zum Herunterladen der App. Klicke am Mac auf „App installiert – weiter“ und scanne den neuen QR-Code.", "Ce QR code sert à télécharger l’app. Sur le Mac, clique sur « App installée — suivant » et scanne le nouveau QR code.", "Questo QR code serve a scaricare l’app. Sul Mac fai clic su «App installata — avanti» e scansiona il nuovo QR code.", "Este código QR es para descargar la app. En el Mac haz clic en «App instalada: siguiente» y escanea el nuevo código QR."),
    "Это не QR-код привязки ÖFFNER" to arrayOf("This isn’t an ÖFFNER pairing QR code", "Das ist kein ÖFFNER-Kopplungscode", "Ce n’est pas un QR code d’association ÖFFNER", "Non è un QR code di abbinamento ÖFFNER", "No es un código QR de vinculación de ÖFFNER"),
    "неизвестно" to arrayOf("unknown", "unbekannt", "inconnu", "sconosciuto", "desconocido"),
    "⚠️ Слабая защита: телефон не проверяет лицо или отпечаток. Любой, кто окажется у Mac, пока телефон рядом (даже заблокированный, в кармане), получит доступ к данным. На Mac включи «Основные» → «Открывать Mac, когда смартфон рядом»." to arrayOf("⚠️ Weak protection: the phone doesn’t check your face or fingerprint. Anyone at the Mac while the phone is nearby (even locked, in a pocket) gets access to your data. On the Mac turn on “General” → “Unlock the Mac when the phone is nearby”.", "⚠️ Schwacher Schutz: Das Smartphone prüft weder Gesicht noch Fingerabdruck. Jeder am Mac bekommt Zugriff auf deine Daten, solange das Smartphone in der Nähe ist (auch gesperrt, in der Tasche). Aktiviere am Mac „Allgemein“ → „Mac entsperren, wenn das Smartphone in der Nähe ist“.", "⚠️ Protection faible : le téléphone ne vérifie ni le visage ni l’empreinte. Quiconque est devant le Mac pendant que le téléphone est à proximité (même verrouillé, dans une poche) accède à tes données. Sur le Mac, active « Général » → « Déverrouiller le Mac quand le téléphone est à proximité ».", "⚠️ Protezione debole: il telefono non controlla né volto né impronta. Chiunque sia al Mac mentre il telefono è vicino (anche bloccato, in tasca) accede ai tuoi dati. Sul Mac attiva «Generali» → «Sblocca il Mac quando il telefono è vicino».", "⚠️ Protección débil: el móvil no comprueba ni la cara ni la huella. Cualquiera en el Mac mientras el móvil esté cerca (incluso bloqueado, en un bolsillo) accede a tus datos. En el Mac activa «General» → «Abrir el Mac cuando el móvil esté cerca»."),
)

// Неизвестный язык — английский; {i} заменяется на i-й аргумент (null — пустая строка).
fun T(ru: String, vararg args: Any?): String {
    // Only the ISO language code is compared, never the region, so German-Austria and
    // German-Germany both yield "de" and both select column 1. Because this is read on each call,
    // the strings follow the current default locale.
    val lang = Locale.getDefault().language
    // Russian short-circuits the table. For other languages, indexOf returns -1 for a code not in
    // LANGS, and coerceAtLeast(0) turns that into column 0. For example, "pt" maps to -1, then 0,
    // which gives English. The "de" code maps to 1, so "Журнал" becomes "Protokoll". getOrNull
    // returns null when an array has fewer columns than the index, and a missing key also gives
    // null. In both cases the elvis operator falls back to the Russian source text.
    // The chosen template is held in a mutable variable so each placeholder pass can rebuild it.
    // Kotlin strings are immutable, so every replace returns a new string.
    var s = if (lang == "ru") ru else TABLE[ru]?.getOrNull(LANGS.indexOf(lang).coerceAtLeast(0)) ?: ru
    // The loop counter gives each argument's placeholder number. The first vararg fills {0}, the
    // second fills {1}, and so on, regardless of where the placeholders appear in the template.
    var i = 0
    // With no arguments the loop does not run, and the template is returned as is. Extra arguments
    // whose placeholder does not occur in the template change nothing. A placeholder with no
    // matching argument stays in the output literally, braces included.
    for (p in args) {
        // String.replace substitutes every occurrence, so a template that used {0} twice would
        // have both filled. A null argument becomes an empty string, and anything else goes
        // through toString. For example, with the language set to French, T("Mac отказал: {0}", 5)
        // picks "Le Mac a refusé : {0}" and returns "Le Mac a refusé : 5". In a template, the
        // placeholder text may sit anywhere in the translated sentence, because word order differs
        // between languages (for instance „{0}“ verbunden).
        s = s.replace("{" + i + "}", p?.toString() ?: "")
        // The index advances once per argument, including null ones. This keeps later arguments
        // aligned with their numbers when an earlier value is missing.
        i++
    }
    // The result is always a non-null string: either a translated template or the Russian source,
    // with all numbered placeholders that had arguments filled in.
    return s
}
