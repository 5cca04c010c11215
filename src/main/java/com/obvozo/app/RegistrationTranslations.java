/*
 * Holds a fixed table of user-facing phrases, each row giving one phrase in six languages, and
 * hands every row to V2ObvozoActivity.add when install runs. The phrases cover location sharing,
 * map availability, account registration, email code confirmation, fingerprint sign-in and form
 * validation messages. The table lives only inside install and is rebuilt on each call, so the
 * file keeps no state between calls. Any ordering between install and other code is left to its
 * callers.
 */
package com.obvozo.app;

/**
 * Has package-private access, so only code in com.obvozo.app can reach install. The class declares
 * no fields or instance methods, and install is its only member.
 */
final class RegistrationTranslations {
    /**
     * Calls add once per row, in the order the rows are listed. Calling install again repeats
     * every call. What add does with a row, or with one it has already received, is decided by
     * V2ObvozoActivity.
     */
    static void install() {
        // A local array literal that is rebuilt on every install call, so the rows are not
        // retained here once the loop ends. Its layout is loose: some lines hold several rows and
        // a blank line sits midway, but only row order matters, because rows reach add top to
        // bottom. For example, the "Continua" row becomes add("Continua", "Continuar", "Continue",
        // "Continuer", "Weiter", "Continuar"). Entries are exact literals, including
        // single-character ellipses and typographic apostrophes, so editing any character changes
        // what add receives. Some columns repeat text across rows, such as the English "Bicurious"
        // in three rows and the French "Vérification…" in two.
        String[][] rows = new String[][] {
            {"Hotel / Resort", "Hotel / Resort", "Hotel / Resort", "Hôtel / Resort", "Hotel / Resort", "Hotel / Resort"},
            {"Stasera","Esta noche","Tonight","Ce soir","Heute Abend","Esta noite"},
            {"Viaggi","Viajes","Travel","Voyages","Reisen","Viagens"},
            {"Sono qui","Estoy aquí","I'm here","Je suis ici","Ich bin hier","Estou aqui"},
            {"Siamo qui","Estamos aquí","We're here","Nous sommes ici","Wir sind hier","Estamos aqui"},
            {"Spento · posizione non condivisa","Desactivado · ubicación no compartida","Off · location not shared","Désactivé · position non partagée","Aus · Standort nicht geteilt","Desligado · localização não partilhada"},
            {"Attivo · zona approssimata · max 12 ore","Activo · zona aproximada · máx. 12 horas","On · approximate area · max 12 hours","Activé · zone approximative · max 12 heures","An · ungefährer Bereich · max. 12 Stunden","Ligado · zona aproximada · máx. 12 horas"},
            {"Controllo…","Comprobando…","Checking…","Vérification…","Prüfung…","A verificar…"},
            {"Controllo posizione condivisa…","Comprobando ubicación…","Checking shared location…","Vérification de la position…","Geteilten Standort prüfen…","A verificar localização…"},
            {"Zona approssimata · condivisa dal profilo","Zona aproximada · compartida por el perfil","Approximate area · shared by this profile","Zone approximative · partagée par ce profil","Ungefährer Bereich · vom Profil geteilt","Zona aproximada · partilhada pelo perfil"},
            {"Questo profilo non condivide la posizione","Este perfil no comparte ubicación","This profile does not share its location","Ce profil ne partage pas sa position","Dieses Profil teilt seinen Standort nicht","Este perfil não partilha a localização"},
            {"Zona approssimata · il punto non indica la posizione GPS precisa","Zona aproximada · el punto no indica la posición GPS exacta","Approximate area · the pin does not show the precise GPS location","Zone approximative · le point n’indique pas la position GPS exacte","Ungefährer Bereich · der Punkt zeigt keinen genauen GPS-Standort","Zona aproximada · o ponto não indica a posição GPS exata"},
            {"Impostazioni Maps non disponibili","Ajustes Maps no disponibles","Map settings unavailable","Paramètres Maps indisponibles","Karteneinstellungen nicht verfügbar","Definições Maps indisponíveis"},
            {"Mappa momentaneamente non disponibile.","Mapa no disponible temporalmente.","Map temporarily unavailable.","Carte temporairement indisponible.","Karte vorübergehend nicht verfügbar.","Mapa temporariamente indisponível."},
            {"Apri Maps","Abrir Maps","Open Maps","Ouvrir Maps","Maps öffnen","Abrir Maps"},

    {"Crea il tuo account","Crea tu cuenta","Create your account","Créez votre compte","Erstelle dein Konto","Cria a tua conta"},
    {"Email, password e conferme obbligatorie. Nessun accesso senza account reale.","Email, contraseña y confirmaciones obligatorias.","Email, password and confirmations are required.","Email, mot de passe et confirmations obligatoires.","E-Mail, Passwort und Bestätigungen erforderlich.","Email, palavra-passe e confirmações obrigatórias."},
    {"Password (minimo 8 caratteri)","Contraseña (mínimo 8 caracteres)","Password (at least 8 characters)","Mot de passe (8 caractères minimum)","Passwort (mindestens 8 Zeichen)","Palavra-passe (mínimo 8 caracteres)"},
    {"Conferma password","Repite la contraseña","Confirm password","Confirmer le mot de passe","Passwort bestätigen","Confirmar palavra-passe"},
    {"Confermo di avere almeno 18 anni","Confirmo que tengo al menos 18 años","I confirm I am at least 18","Je confirme avoir au moins 18 ans","Ich bestätige, mindestens 18 Jahre alt zu sein","Confirmo ter pelo menos 18 anos"},
    {"Accetto Regolamento e Privacy","Acepto las normas y privacidad","I accept the rules and privacy policy","J’accepte le règlement et la confidentialité","Ich akzeptiere Regeln und Datenschutz","Aceito as regras e privacidade"},
    {"Leggi Regolamento e Privacy","Leer normas y privacidad","Read rules and privacy policy","Lire le règlement et la confidentialité","Regeln und Datenschutz lesen","Ler regras e privacidade"},
    {"Continua","Continuar","Continue","Continuer","Weiter","Continuar"},
    {"Telefono facoltativo (+ prefisso)","Teléfono opcional (+ prefijo)","Optional phone (+ country code)","Téléphone facultatif (+ indicatif)","Telefon optional (+ Ländervorwahl)","Telefone opcional (+ indicativo)"},
    {"Nazionalità (facoltativa)","Nacionalidad (opcional)","Nationality (optional)","Nationalité (facultative)","Staatsangehörigkeit (optional)","Nacionalidade (opcional)"},
    {"Email necessaria per la conferma. Telefono e nazionalità restano privati; la lingua segue il telefono.","Email necesario para confirmar. Teléfono y nacionalidad privados; idioma del dispositivo.","Email is required for confirmation. Phone and nationality stay private; language follows your device.","Email requis pour la confirmation. Téléphone et nationalité privés ; langue de votre appareil.","E-Mail zur Bestätigung erforderlich. Telefon und Staatsangehörigkeit bleiben privat; Sprache des Geräts.","Email necessário para confirmar. Telefone e nacionalidade privados; idioma do dispositivo."},
    {"Beta privata","Beta privada","Private beta","Bêta privée","Private Beta","Beta privada"},
    {"La conferma email non è ancora attiva in questa beta.","La confirmación por email aún no está activa en esta beta.","Email confirmation is not active in this beta yet.","La confirmation par email n’est pas encore active dans cette bêta.","Die E-Mail-Bestätigung ist in dieser Beta noch nicht aktiv.","A confirmação por email ainda não está ativa nesta beta."},
    {"Tipo di profilo","Tipo de perfil","Profile type","Type de profil","Profiltyp","Tipo de perfil"},
    {"Età","Edad","Age","Âge","Alter","Idade"},
    {"Lei","Ella","Her","Elle","Sie","Ela"},
    {"Lui","Él","Him","Lui","Er","Ele"},
    {"Età lei","Edad de ella","Her age","Son âge (elle)","Ihr Alter","Idade dela"},
    {"Età lui","Edad de él","His age","Son âge (lui)","Sein Alter","Idade dele"},
    {"Orientamento","Orientación","Orientation","Orientation","Orientierung","Orientação"},
    {"Orientamento lei","Orientación de ella","Her orientation","Son orientation (elle)","Ihre Orientierung","Orientação dela"},
    {"Orientamento lui","Orientación de él","His orientation","Son orientation (lui)","Seine Orientierung","Orientação dele"},
    {"Orientamento facoltativo","Orientación opcional","Optional orientation","Orientation facultative","Orientierung optional","Orientação opcional"},
    {"Etero","Heterosexual","Straight","Hétéro","Hetero","Heterossexual"},{"Lesbica","Lesbiana","Lesbian","Lesbienne","Lesbisch","Lésbica"},
    {"Bisex","Bisexual","Bisexual","Bisexuel","Bisexuell","Bissexual"},{"Bisex attivo","Bisexual activo","Bisexual top","Bisexuel actif","Bisexuell aktiv","Bissexual ativo"},{"Bisex passivo","Bisexual pasivo","Bisexual bottom","Bisexuel passif","Bisexuell passiv","Bissexual passivo"},
    {"Bicurioso","Bicurioso","Bicurious","Bicurieux","Bineugierig","Bicurioso"},{"Bicuriosa","Bicuriosa","Bicurious","Bicurieuse","Bineugierig","Bicuriosa"},{"Bicurioso/a","Bicurioso/a","Bicurious","Bicurieux/se","Bineugierig","Bicurioso/a"},
    {"Paese","País","Country","Pays","Land","País"},
    {"Provincia / regione","Provincia / región","Province / region","Province / région","Provinz / Region","Província / região"},
    {"Città","Ciudad","City","Ville","Stadt","Cidade"},
    {"Dove sei e cosa cerchi","Dónde estás y qué buscas","Where you are and who you seek","Où vous êtes et qui vous cherchez","Wo du bist und wen du suchst","Onde estás e o que procuras"},
    {"Cosa cerchi","Qué buscas","Who you seek","Qui vous cherchez","Wen du suchst","O que procuras"},
    {"Descrizione","Descripción","Description","Description","Beschreibung","Descrição"},
    {"Descrizione del profilo","Descripción del perfil","Profile description","Description du profil","Profilbeschreibung","Descrição do perfil"},
    {"Riepilogo","Resumen","Summary","Récapitulatif","Zusammenfassung","Resumo"},
    {"Conferma email","Confirma tu email","Confirm email","Confirmer l’email","E-Mail bestätigen","Confirmar email"},
    {"Inserisci il codice di 6 cifre ricevuto via email. Controlla anche lo spam.","Introduce el código de 6 dígitos recibido por email. Revisa el spam.","Enter the 6-digit code sent by email. Check your spam folder too.","Saisissez le code à 6 chiffres reçu par email. Vérifiez aussi les spams.","Gib den 6-stelligen Code aus der E-Mail ein. Prüfe auch den Spamordner.","Introduz o código de 6 dígitos recebido por email. Verifica o spam."},
    {"Codice email","Código del email","Email code","Code email","E-Mail-Code","Código do email"},
    {"Conferma e accedi","Confirmar y entrar","Confirm and sign in","Confirmer et se connecter","Bestätigen und anmelden","Confirmar e entrar"},
    {"Invia un nuovo codice","Enviar otro código","Send a new code","Envoyer un nouveau code","Neuen Code senden","Enviar novo código"},
    {"Nuovo codice inviato","Nuevo código enviado","New code sent","Nouveau code envoyé","Neuer Code gesendet","Novo código enviado"},
    {"Cambia email","Cambiar email","Change email","Changer d’email","E-Mail ändern","Alterar email"},
    {"Codice non valido","Código inválido","Invalid code","Code invalide","Ungültiger Code","Código inválido"},
    {"Codice scaduto. Richiedi un nuovo codice.","Código caducado. Solicita otro.","Code expired. Request a new code.","Code expiré. Demandez-en un nouveau.","Code abgelaufen. Fordere einen neuen an.","Código expirado. Pede outro."},
    {"Verifica in corso…","Verificando…","Verifying…","Vérification…","Überprüfung…","A verificar…"},
    {"Errore di connessione. Riprova.","Error de conexión. Inténtalo de nuevo.","Connection error. Try again.","Erreur de connexion. Réessayez.","Verbindungsfehler. Erneut versuchen.","Erro de ligação. Tenta novamente."},
    {"Account creato e profilo salvato","Cuenta creada y perfil guardado","Account created and profile saved","Compte créé et profil enregistré","Konto erstellt und Profil gespeichert","Conta criada e perfil guardado"},
    {"Mostra password","Mostrar contraseña","Show password","Afficher le mot de passe","Passwort anzeigen","Mostrar palavra-passe"},
    {"Nascondi password","Ocultar contraseña","Hide password","Masquer le mot de passe","Passwort ausblenden","Ocultar palavra-passe"},
    {"Accedi con impronta digitale","Entrar con huella","Sign in with fingerprint","Connexion par empreinte","Mit Fingerabdruck anmelden","Entrar com impressão digital"},
    {"Attiva accesso con impronta digitale","Activar acceso con huella","Enable fingerprint sign-in","Activer la connexion par empreinte","Anmeldung mit Fingerabdruck aktivieren","Ativar acesso por impressão digital"},
    {"Disattiva accesso con impronta","Desactivar acceso con huella","Disable fingerprint sign-in","Désactiver la connexion par empreinte","Anmeldung mit Fingerabdruck deaktivieren","Desativar acesso por impressão digital"},
    {"Registrazione","Registro","Registration","Inscription","Registrierung","Registo"},
    {"Cerchi","Buscas","Seeking","Vous cherchez","Du suchst","Procuras"},
    {"Profilo","Perfil","Profile","Profil","Profil","Perfil"},
    {"Non applicabile","No aplicable","Not applicable","Sans objet","Nicht zutreffend","Não aplicável"},
    {"Accedi con email","Entrar con email","Sign in with email","Connexion par email","Mit E-Mail anmelden","Entrar com email"},
    {"Email o telefono","Email o teléfono","Email or phone","Email ou téléphone","E-Mail oder Telefon","Email ou telefone"},
    {"Inserisci uno username","Introduce un alias","Enter a username","Saisissez un pseudo","Gib einen Benutzernamen ein","Introduz um nome de utilizador"},
    {"Inserisci un'email valida","Introduce un email válido","Enter a valid email","Saisissez un email valide","Gib eine gültige E-Mail ein","Introduz um email válido"},
    {"La password deve avere almeno 8 caratteri","La contraseña debe tener al menos 8 caracteres","Password must have at least 8 characters","Le mot de passe doit contenir au moins 8 caractères","Das Passwort muss mindestens 8 Zeichen haben","A palavra-passe deve ter pelo menos 8 caracteres"},
    {"Le password non coincidono","Las contraseñas no coinciden","Passwords do not match","Les mots de passe ne correspondent pas","Passwörter stimmen nicht überein","As palavras-passe não coincidem"},
    {"Serve la conferma 18+","Confirma que tienes 18 años o más","Please confirm you are 18 or older","Confirmez avoir au moins 18 ans","Bestätige, dass du mindestens 18 bist","Confirma ter pelo menos 18 anos"},
    {"Devi accettare Regolamento e Privacy","Acepta las normas y privacidad","Please accept the rules and privacy policy","Acceptez le règlement et la confidentialité","Akzeptiere die Regeln und den Datenschutz","Aceita as regras e privacidade"},
    {"Inserisci entrambe le età, minimo 18 anni","Introduce ambas edades, mínimo 18 años","Enter both ages, at least 18","Saisissez les deux âges, au moins 18 ans","Gib beide Altersangaben ein, mindestens 18","Introduz ambas as idades, mínimo 18 anos"},
    {"Inserisci un'età valida, minimo 18 anni","Introduce una edad válida, mínimo 18 años","Enter a valid age, at least 18","Saisissez un âge valide, au moins 18 ans","Gib ein gültiges Alter ein, mindestens 18","Introduz uma idade válida, mínimo 18 anos"},
    {"Inserisci almeno Paese e città","Introduce al menos país y ciudad","Enter at least country and city","Saisissez au moins le pays et la ville","Gib mindestens Land und Stadt ein","Introduz pelo menos país e cidade"},
    {"Seleziona almeno cosa cerchi","Selecciona al menos qué buscas","Select who you are seeking","Sélectionnez qui vous cherchez","Wähle aus, wen du suchst","Seleciona o que procuras"},
    {"Creazione account reale…","Creando cuenta…","Creating account…","Création du compte…","Konto wird erstellt…","A criar conta…"},
    {"Dati essenziali e orientamento. Niente ruoli BDSM obbligatori: se vuoi raccontarli, puoi scriverli liberamente nella descrizione.","Datos básicos y orientación. Los roles personales son opcionales y se pueden describir libremente.","Basic details and orientation. Personal roles are optional and can be described in your bio.","Données essentielles et orientation. Les rôles personnels sont facultatifs et peuvent être décrits librement.","Grunddaten und Orientierung. Persönliche Rollen sind optional und können frei beschrieben werden.","Dados essenciais e orientação. Os papéis pessoais são opcionais e podem ser descritos livremente."},
    {"I locali non devono inserire dati personali di età o orientamento.","Los locales no necesitan edad ni orientación personal.","Venues and hotels do not need personal ages or orientations.","Les lieux et hôtels n’ont pas à indiquer d’âge ou d’orientation personnelle.","Clubs und Hotels benötigen keine persönlichen Altersangaben oder Orientierungen.","Os locais e hotéis não precisam de idades nem orientações pessoais."},
    {"Scrivi almeno due lettere: Paese, provincia e città mostrano suggerimenti mentre digiti.","Escribe al menos dos letras para ver sugerencias de ubicación.","Type at least two letters to see location suggestions.","Saisissez au moins deux lettres pour les suggestions de lieux.","Tippe mindestens zwei Buchstaben für Ortsvorschläge.","Escreve pelo menos duas letras para sugestões de localização."},
    {"Puoi selezionare più tipi di profilo. Questa scelta non cambia il tuo orientamento.","Puedes seleccionar varios tipos de perfil. Esto no cambia tu orientación.","You can select several profile types. This does not change your orientation.","Vous pouvez sélectionner plusieurs types de profils. Cela ne change pas votre orientation.","Du kannst mehrere Profiltypen auswählen. Das ändert deine Orientierung nicht.","Podes selecionar vários tipos de perfil. Isto não altera a tua orientação."},
    {"Qui racconti chi sei o chi siete. Eventuali ruoli o dinamiche personali si scrivono liberamente qui, senza etichette obbligatorie.","Describe quién eres o quiénes sois, libremente y sin etiquetas obligatorias.","Describe yourself or yourselves freely, without mandatory labels.","Décrivez-vous librement, sans étiquettes obligatoires.","Beschreibe dich oder euch frei, ohne verpflichtende Etiketten.","Descreve-te ou descrevam-se livremente, sem etiquetas obrigatórias."},
    {"Questa email è già registrata","Este email ya está registrado","This email is already registered","Cet email est déjà enregistré","Diese E-Mail ist bereits registriert","Este email já está registado"},
    {"Email o telefono già registrato","Email o teléfono ya registrado","Email or phone already registered","Email ou téléphone déjà enregistré","E-Mail oder Telefon bereits registriert","Email ou telefone já registado"},
    {"Invio email non riuscito. Riprova.","Error al enviar email. Inténtalo de nuevo.","Email could not be sent. Try again.","Échec de l’envoi. Réessayez.","E-Mail konnte nicht gesendet werden. Erneut versuchen.","Falha no envio do email. Tenta novamente."},
    {"Conferma email non disponibile. Riprova più tardi.","Confirmación no disponible. Inténtalo más tarde.","Email confirmation unavailable. Try again later.","Confirmation indisponible. Réessayez plus tard.","E-Mail-Bestätigung nicht verfügbar. Versuche es später.","Confirmação indisponível. Tenta mais tarde."},
    {"Troppi tentativi. Riprova più tardi","Demasiados intentos. Inténtalo más tarde","Too many attempts. Try again later","Trop de tentatives. Réessayez plus tard","Zu viele Versuche. Versuche es später","Demasiadas tentativas. Tenta mais tarde"},
    {"Attendi un minuto prima di richiedere un altro codice","Espera un minuto antes de pedir otro código","Wait a minute before requesting another code","Attendez une minute avant de demander un autre code","Warte eine Minute, bevor du einen weiteren Code anforderst","Espera um minuto antes de pedir outro código"},
    {"Registrazione non riuscita. Controlla i dati e riprova.","Registro fallido. Revisa los datos e inténtalo de nuevo.","Registration failed. Check your details and try again.","Inscription échouée. Vérifiez vos données et réessayez.","Registrierung fehlgeschlagen. Prüfe deine Angaben und versuche es erneut.","Registo falhou. Verifica os dados e tenta novamente."}
        };
        // Each row is passed to V2ObvozoActivity.add as exactly six positional arguments, so
        // the column order is the contract. Index 0 is the Italian text, followed by Spanish,
        // English, French, German and Portuguese. A row with fewer than six entries throws
        // ArrayIndexOutOfBoundsException partway through this loop, after the earlier rows have
        // already been passed on. Entries beyond index 5 are ignored without any error. A null row
        // would throw NullPointerException at the same point.
        for (String[] row : rows) V2ObvozoActivity.add(row[0], row[1], row[2], row[3], row[4], row[5]);
    }
}
