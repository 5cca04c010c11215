/*
 * Builds the search screen, the paged search results and the editor for a user's own search
 * categories on top of the photo home activity. Spinners and checkboxes write straight into the
 * shared searchValues map, while text fields are copied into it only when Cerca is pressed.
 * searchQuery turns that map into a query string. loadSearchResults fetches one page at a time and
 * appends rows plus a load-more button. Profile rows open remote profiles, and
 * loadProfileDetailsLine chains two requests to build a one-line age and orientation summary. The
 * categories editor loads the saved values, edits them in local maps and sends them back with a
 * PUT.
 */
package com.obvozo.app;

import android.location.Address;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the photo home activity and overrides its search entry points, location lookup, profile
 * opening, details line and profile settings.
 */
public class V26SearchActivity extends V25PhotoHomeActivity {
    /**
     * Option lists hold the Italian texts, and these exact strings are what get stored in the
     * filter map and sent to the server. SEARCH_TYPES feeds both the profile type filter and the
     * seeking filter.
     */
    static final String[] SEARCH_TYPES = {"Coppia", "Singolo", "Singola", "Gay", "Lesbica", "Trans", "Trav / Crossdresser", "Professionista", "Locale / Club", "Hotel / Resort"};
    static final String[] COMPOSITIONS = {"Uomo e donna", "Due uomini", "Due donne"};
    static final String[] IDENTITIES = {"Uomo", "Donna", "Non binario", "Trans", "Trav / Crossdresser"};
    /**
     * Shared by the three orientation spinners: any member, member 1 and member 2.
     */
    static final String[] ORIENTATIONS = {"Etero", "Gay", "Lesbica", "Bisex", "Bisex attivo", "Bisex passivo", "Bicurioso/a", "Pansessuale", "Asessuale", "Demisessuale", "In esplorazione", "Altro", "Soft"};
    /**
     * Used for the single role filter in search and for the roles multi-select in the categories
     * editor.
     */
    static final String[] SEARCH_ROLES = {"Master", "Mistress", "Dom", "Domme", "Dom/Domme", "Sub", "Switch", "Slave", "Daddy", "Mommy", "Top", "Bottom", "Sadico", "Masochista", "Sadomasochista", "Brat", "Brat tamer", "Rigger", "Rope bottom", "Rope switch", "Fetishist", "Primal", "Pet", "Owner", "Caregiver", "Little (adulto)", "Vanilla", "In esplorazione", "Altro"};
    static final String[] LIFESTYLES = {"Scambio soft", "Scambio completo", "Stessa stanza", "Stanze separate", "Relazione aperta", "Poliamore", "Esibizionismo", "Voyeurismo", "Hotwife", "Hothusband", "Cuckold", "Cuckquean", "Bull", "Unicorn", "Nudismo / Naturismo", "Fetish", "BDSM", "Solo socialità", "In esplorazione", "Altro"};
    static final String[] ACTIVITIES = {"Bar swinger", "Club privè", "Spazio BDSM", "Hotel", "B&B", "Resort per adulti", "Alloggio lifestyle", "Professionista lifestyle / BDSM", "Organizzatore di eventi", "Fotografo", "Negozio", "Altra attività"};
    /**
     * Filter state that survives each rebuild of the search screen by browse. Keys are the query
     * parameter names. Insertion order decides the parameter order, because re-putting an existing
     * key keeps its first position. The scopeLabel entry only restores the scope spinner and is
     * skipped by searchQuery.
     */
    final LinkedHashMap<String, String> searchValues = new LinkedHashMap<>();

    static {
        // Each call pairs an Italian label used in this class with five renderings in other
        // languages, in the same order on every line.
        add("Risultati", "Resultados", "Results", "Résultats", "Ergebnisse", "Resultados");
        add("Controlla i filtri e l'intervallo di età.", "Revisa los filtros y el intervalo de edad.", "Check the filters and age range.", "Vérifiez les filtres et la tranche d’âge.", "Prüfe die Filter und den Altersbereich.", "Verifica os filtros e o intervalo de idade.");
        add("Uomo e donna", "Hombre y mujer", "Man and woman", "Homme et femme", "Mann und Frau", "Homem e mulher");
        add("Due uomini", "Dos hombres", "Two men", "Deux hommes", "Zwei Männer", "Dois homens");
        add("Due donne", "Dos mujeres", "Two women", "Deux femmes", "Zwei Frauen", "Duas mulheres");
        add("Uomo", "Hombre", "Man", "Homme", "Mann", "Homem");
        add("Donna", "Mujer", "Woman", "Femme", "Frau", "Mulher");
        add("Non binario", "No binario", "Nonbinary", "Non binaire", "Nichtbinär", "Não binário");
        add("Etero", "Hetero", "Straight", "Hétéro", "Hetero", "Hetero");
        add("Bisex", "Bisexual", "Bisexual", "Bisexuel", "Bisexuell", "Bissexual");
        add("Pansessuale", "Pansexual", "Pansexual", "Pansexuel", "Pansexuell", "Pansexual");
        add("Asessuale", "Asexual", "Asexual", "Asexuel", "Asexuell", "Assexual");
        add("Demisessuale", "Demisexual", "Demisexual", "Demisexuel", "Demisexuell", "Demissexual");
        add("In esplorazione", "Explorando", "Exploring", "En exploration", "In Erkundung", "Em exploração");
        add("Altro", "Otro", "Other", "Autre", "Andere", "Outro");
        add("Scambio soft", "Intercambio soft", "Soft swap", "Échange soft", "Soft-Tausch", "Troca soft");
        add("Scambio completo", "Intercambio completo", "Full swap", "Échange complet", "Vollständiger Tausch", "Troca completa");
        add("Stessa stanza", "Misma habitación", "Same room", "Même pièce", "Gleicher Raum", "Mesmo quarto");
        add("Stanze separate", "Habitaciones separadas", "Separate rooms", "Pièces séparées", "Getrennte Räume", "Quartos separados");
        add("Relazione aperta", "Relación abierta", "Open relationship", "Relation ouverte", "Offene Beziehung", "Relação aberta");
        add("Poliamore", "Poliamor", "Polyamory", "Polyamour", "Polyamorie", "Poliamor");
        add("Esibizionismo", "Exhibicionismo", "Exhibitionism", "Exhibitionnisme", "Exhibitionismus", "Exibicionismo");
        add("Voyeurismo", "Voyeurismo", "Voyeurism", "Voyeurisme", "Voyeurismus", "Voyeurismo");
        add("Nudismo / Naturismo", "Nudismo / Naturismo", "Nudism / Naturism", "Nudisme / Naturisme", "Nudismus / Naturismus", "Nudismo / Naturismo");
        add("Solo socialità", "Solo socializar", "Social only", "Social uniquement", "Nur Geselligkeit", "Só socializar");
        add("Sadico", "Sádico", "Sadist", "Sadique", "Sadist", "Sádico");
        add("Masochista", "Masoquista", "Masochist", "Masochiste", "Masochist", "Masoquista");
        add("Sadomasochista", "Sadomasoquista", "Sadomasochist", "Sadomasochiste", "Sadomasochist", "Sadomasoquista");
        add("Club privè", "Club privado", "Private club", "Club privé", "Privatclub", "Clube privado");
        add("Spazio BDSM", "Espacio BDSM", "BDSM venue", "Espace BDSM", "BDSM-Raum", "Espaço BDSM");
        add("Resort per adulti", "Resort para adultos", "Adult resort", "Resort pour adultes", "Resort für Erwachsene", "Resort para adultos");
        add("Alloggio lifestyle", "Alojamiento lifestyle", "Lifestyle accommodation", "Hébergement lifestyle", "Lifestyle-Unterkunft", "Alojamento lifestyle");
        add("Professionista lifestyle / BDSM", "Profesional lifestyle / BDSM", "Lifestyle / BDSM professional", "Professionnel lifestyle / BDSM", "Lifestyle- / BDSM-Profi", "Profissional lifestyle / BDSM");
        add("Organizzatore di eventi", "Organizador de eventos", "Event organizer", "Organisateur d’événements", "Veranstalter", "Organizador de eventos");
        add("Fotografo", "Fotógrafo", "Photographer", "Photographe", "Fotograf", "Fotógrafo");
        add("Negozio", "Tienda", "Shop", "Boutique", "Geschäft", "Loja");
        add("Altra attività", "Otra actividad", "Other business", "Autre activité", "Andere Tätigkeit", "Outra atividade");
        add("Cerca", "Buscar", "Search", "Rechercher", "Suchen", "Pesquisar");
        add("Tutti", "Todos", "All", "Tous", "Alle", "Todos");
        add("Tutti i risultati", "Todos los resultados", "All results", "Tous les résultats", "Alle Ergebnisse", "Todos os resultados");
        add("Persone", "Personas", "People", "Personnes", "Personen", "Pessoas");
        add("Professionisti", "Profesionales", "Professionals", "Professionnels", "Professionelle", "Profissionais");
        add("Locali", "Locales", "Venues", "Établissements", "Lokale", "Locais");
        add("Hotel e ospitalità", "Hoteles y alojamiento", "Hotels and accommodation", "Hôtels et hébergement", "Hotels und Unterkünfte", "Hotéis e alojamento");
        add("Filtri avanzati", "Filtros avanzados", "Advanced filters", "Filtres avancés", "Erweiterte Filter", "Filtros avançados");
        add("Scegli cosa cercare e premi Cerca.", "Elige qué buscar y pulsa Buscar.", "Choose what to find and press Search.", "Choisissez votre recherche et appuyez sur Rechercher.", "Wähle deine Suche und drücke Suchen.", "Escolhe o que procurar e toca em Pesquisar.");
        add("Filtri ricerca", "Filtros de búsqueda", "Search filters", "Filtres de recherche", "Suchfilter", "Filtros de pesquisa");
        add("Tipo e orientamento", "Tipo y orientación", "Type and orientation", "Type et orientation", "Typ und Orientierung", "Tipo e orientação");
        add("Chi cerca chi", "Quién busca a quién", "Who seeks whom", "Qui cherche qui", "Wer sucht wen", "Quem procura quem");
        add("Cerca profili che cercano", "Buscar perfiles que buscan", "Find profiles seeking", "Chercher les profils recherchant", "Profile suchen, die suchen", "Procurar perfis que procuram");
        add("Interesse reciproco", "Interés mutuo", "Mutual interest", "Intérêt réciproque", "Gegenseitiges Interesse", "Interesse mútuo");
        add("Orientamento di almeno un componente", "Orientación de al menos un componente", "Orientation of at least one member", "Orientation d’au moins un membre", "Orientierung mindestens einer Person", "Orientação de pelo menos um membro");
        add("Orientamento componente 1", "Orientación del componente 1", "Member 1 orientation", "Orientation du membre 1", "Orientierung Person 1", "Orientação do membro 1");
        add("Orientamento componente 2", "Orientación del componente 2", "Member 2 orientation", "Orientation du membre 2", "Orientierung Person 2", "Orientação do membro 2");
        add("Composizione coppia", "Composición de pareja", "Couple composition", "Composition du couple", "Zusammensetzung des Paares", "Composição do casal");
        add("Identità dichiarata", "Identidad declarada", "Declared identity", "Identité déclarée", "Angegebene Identität", "Identidade declarada");
        add("Nazione", "País", "Country", "Pays", "Land", "País");
        add("Regione", "Región", "Region", "Région", "Region", "Região");
        add("Provincia", "Provincia", "Province", "Province", "Provinz", "Distrito");
        add("Località", "Ubicación", "Location", "Localisation", "Ort", "Localização");
        add("Ruoli e lifestyle", "Roles y estilo de vida", "Roles and lifestyle", "Rôles et lifestyle", "Rollen und Lifestyle", "Papéis e estilo de vida");
        add("Ruolo", "Rol", "Role", "Rôle", "Rolle", "Papel");
        add("Preferenza lifestyle", "Preferencia lifestyle", "Lifestyle preference", "Préférence lifestyle", "Lifestyle-Präferenz", "Preferência lifestyle");
        add("Attività e ospitalità", "Actividades y alojamiento", "Activities and accommodation", "Activités et hébergement", "Aktivitäten und Unterkünfte", "Atividades e alojamento");
        add("Altri filtri", "Otros filtros", "More filters", "Autres filtres", "Weitere Filter", "Outros filtros");
        add("Età minima", "Edad mínima", "Minimum age", "Âge minimum", "Mindestalter", "Idade mínima");
        add("Età massima", "Edad máxima", "Maximum age", "Âge maximum", "Höchstalter", "Idade máxima");
        add("Solo online", "Solo conectados", "Online only", "En ligne uniquement", "Nur online", "Só online");
        add("Solo verificati", "Solo verificados", "Verified only", "Vérifiés uniquement", "Nur verifiziert", "Só verificados");
        add("Nuovi iscritti · 30 giorni", "Nuevos miembros · 30 días", "New members · 30 days", "Nouveaux membres · 30 jours", "Neue Mitglieder · 30 Tage", "Novos membros · 30 dias");
        add("Attivi stasera", "Activos esta noche", "Active tonight", "Actifs ce soir", "Heute Abend aktiv", "Ativos esta noite");
        add("In viaggio o in arrivo", "De viaje o por llegar", "Travelling or arriving", "En voyage ou à venir", "Auf Reisen oder bald da", "Em viagem ou a chegar");
        add("Carica altri risultati", "Cargar más resultados", "Load more results", "Charger plus de résultats", "Weitere Ergebnisse laden", "Carregar mais resultados");
        add("Categorie e preferenze", "Categorías y preferencias", "Categories and preferences", "Catégories et préférences", "Kategorien und Präferenzen", "Categorias e preferências");
        add("Tutti i filtri sono facoltativi. Puoi cercare solo un nickname o solo una città.", "Todos los filtros son opcionales. Puedes buscar solo un alias o una ciudad.", "All filters are optional. Search by nickname only or by city only.", "Tous les filtres sont facultatifs. Cherchez uniquement un pseudo ou une ville.", "Alle Filter sind optional. Suche nur nach Nickname oder Stadt.", "Todos os filtros são opcionais. Procura só por nome ou cidade.");
        add("Apri i filtri e premi Cerca.", "Abre los filtros y pulsa Buscar.", "Open the filters and press Search.", "Ouvrez les filtres et appuyez sur Rechercher.", "Öffne die Filter und drücke Suchen.", "Abre os filtros e toca em Pesquisar.");
        add("Le due età della coppia devono rientrare nell'intervallo.", "Las dos edades de la pareja deben estar en el intervalo.", "Both couple members must be within the age range.", "Les deux membres du couple doivent être dans la tranche d’âge.", "Beide Personen des Paares müssen im Altersbereich liegen.", "Ambas as idades do casal devem estar no intervalo.");
        add("I filtri usano solo le categorie dichiarate nel profilo.", "Los filtros usan solo categorías declaradas en el perfil.", "Filters use only categories declared on the profile.", "Les filtres utilisent uniquement les catégories déclarées dans le profil.", "Filter verwenden nur im Profil angegebene Kategorien.", "Os filtros usam apenas categorias declaradas no perfil.");
    }

    /**
     * Builds a collapsible block: a toggle button and a body that start hidden unless open is
     * true. Returns the body, so callers add their controls to it rather than to parent.
     */
    LinearLayout dropdownSection(LinearLayout parent, String title, boolean open) {
        LinearLayout body = v();
        body.setVisibility(open ? View.VISIBLE : View.GONE);
        // The listener here is a placeholder, because the lambda that flips the body needs to name
        // toggle, which is not yet assigned at this point. The real listener is set once the
        // button exists.
        Button toggle = btn(tr(title) + " ▾", false, v -> {
        });
        parent.addView(toggle);
        parent.addView(body);
        toggle.setOnClickListener(v -> {
            // Uses the body's current visibility as the state, so no separate flag can drift out
            // of step. The arrow switches between ▾ when closed and ▴ when open.
            boolean next = body.getVisibility() != View.VISIBLE;
            body.setVisibility(next ? View.VISIBLE : View.GONE);
            toggle.setText(tr(title) + (next ? " ▴" : " ▾"));
        });
        return body;
    }

    /**
     * Adds a labelled spinner whose first entry, Tutti, means no filter. Selecting Tutti removes
     * key from values, and any other choice stores the canonical option string, so an unset filter
     * never appears in values.
     */
    Spinner searchSelect(LinearLayout box, String label, final String key, String[] options, final Map<String, String> values) {
        box.addView(txt(label, 13, MUTED));
        // The options are shifted up by one to make room for the sentinel. For example,
        // COMPOSITIONS becomes Tutti, Uomo e donna, Due uomini, Due donne, and position 2 stores
        // Due uomini.
        final String[] all = new String[options.length + 1];
        all[0] = "Tutti";
        System.arraycopy(options, 0, all, 1, options.length);
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = canonicalAdapter(all);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setBackground(shape(PANEL, GOLD, 12));
        box.addView(spinner, new LinearLayout.LayoutParams(-1, dp(48)));
        // Restores an earlier choice by matching the stored string against the options. If nothing
        // matches, the spinner stays on Tutti. The loop starts at 1, so a stored Tutti is never
        // matched.
        for (int i = 1; i < all.length; i++)
            if (all[i].equals(values.get(key))) spinner.setSelection(i);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) values.remove(key);
                else values.put(key, all[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    /**
     * Checkbox filter. It stores the string true while checked and removes the key when cleared,
     * so only active flags reach the query.
     */
    void searchCheck(LinearLayout box, String label, final String key, final Map<String, String> values) {
        CheckBox check = new CheckBox(this);
        check.setText(tr(label));
        check.setTextColor(CREAM);
        check.setChecked("true".equals(values.get(key)));
        check.setOnCheckedChangeListener((buttonView, checked) -> {
            if (checked) values.put(key, "true");
            else values.remove(key);
        });
        box.addView(check);
    }

    @Override
    String locationPart(Address address, int part) {
        // Index 3 is the province slot, as passed by the province inputs below. A missing address
        // or a missing sub-admin area gives an empty string. Every other index falls back to the
        // parent's lookup.
        if (part == 3) return address != null && address.getSubAdminArea() != null ? address.getSubAdminArea() : "";
        return super.locationPart(address, part);
    }

    @Override
    void searchFilters() {
        // The filter entry point and the browse entry point open the same combined screen.
        browse();
    }

    @Override
    void browse() {
        // Rebuilds the whole search form from searchValues, so earlier choices reappear each time
        // the screen is opened or reset.
        screen(true);
        root.addView(heading("Cerca"));
        root.addView(txt("Tutti i filtri sono facoltativi. Puoi cercare solo un nickname o solo una città.", 14, MUTED));
        LinearLayout box = v();
        root.addView(box);
        // Text inputs keyed by parameter name. Unlike spinners and checkboxes, they reach
        // searchValues only when Cerca is pressed, so typed text is lost if the screen is rebuilt
        // first.
        final Map<String, EditText> controls = new LinkedHashMap<>();
        EditText nick = input("Nickname", searchValues.getOrDefault("nickname", ""));
        box.addView(nick);
        controls.put("nickname", nick);
        searchSelect(box, "Tipo profilo", "profileType", SEARCH_TYPES, searchValues);
        for (String key : new String[]{"country", "city"}) {
            // Country uses location index 0 and city uses index 2, the same indexes locationPart
            // is called with.
            AutoCompleteTextView item = locationInputSuggest(key.equals("country") ? "Nazione" : "Città", searchValues.getOrDefault(key, ""), key.equals("country") ? 0 : 2);
            box.addView(item);
            controls.put(key, item);
        }
        // An empty holder placed above the advanced block. The Cerca button is created later but
        // is added here, so it appears before the collapsed filters.
        LinearLayout top = v();
        box.addView(top);
        LinearLayout advanced = dropdownSection(box, "Filtri avanzati", false);
        // The reference is kept so Cerca can read the chosen scope label and turn it into the
        // scope parameter.
        final Spinner scope = searchSelect(advanced, "Tutti i risultati", "scopeLabel", new String[]{"Persone", "Professionisti", "Locali", "Hotel e ospitalità"}, searchValues);
        LinearLayout section = dropdownSection(advanced, "Tipo e orientamento", false);
        searchSelect(section, "Composizione coppia", "composition", COMPOSITIONS, searchValues);
        searchSelect(section, "Identità dichiarata", "identity", IDENTITIES, searchValues);
        searchSelect(section, "Orientamento di almeno un componente", "orientation", ORIENTATIONS, searchValues);
        searchSelect(section, "Orientamento componente 1", "orientation1", ORIENTATIONS, searchValues);
        searchSelect(section, "Orientamento componente 2", "orientation2", ORIENTATIONS, searchValues);
        section = dropdownSection(advanced, "Chi cerca chi", false);
        searchSelect(section, "Cerca profili che cercano", "seeking", SEARCH_TYPES, searchValues);
        searchCheck(section, "Interesse reciproco", "mutual", searchValues);
        section = dropdownSection(advanced, "Località", false);
        for (String key : new String[]{"region", "province"}) {
            // Region uses index 1 and province uses index 3, which the locationPart override above
            // resolves to the address's sub-admin area.
            AutoCompleteTextView item = locationInputSuggest(key.equals("region") ? "Regione" : "Provincia", searchValues.getOrDefault(key, ""), key.equals("region") ? 1 : 3);
            section.addView(item);
            controls.put(key, item);
        }
        section = dropdownSection(advanced, "Ruoli e lifestyle", false);
        searchSelect(section, "Ruolo", "role", SEARCH_ROLES, searchValues);
        searchSelect(section, "Preferenza lifestyle", "lifestyle", LIFESTYLES, searchValues);
        section = dropdownSection(advanced, "Attività e ospitalità", false);
        searchSelect(section, "Attività e ospitalità", "activity", ACTIVITIES, searchValues);
        section = dropdownSection(advanced, "Altri filtri", false);
        // Number-only keyboards. The values are still sent as the trimmed text typed, and range
        // checks are left to the server, whose 400 response is shown as the age-range message.
        for (String key : new String[]{"minAge", "maxAge"}) {
            EditText item = input(key.equals("minAge") ? "Età minima" : "Età massima", searchValues.getOrDefault(key, ""));
            item.setInputType(InputType.TYPE_CLASS_NUMBER);
            section.addView(item);
            controls.put(key, item);
        }
        section.addView(txt("Le due età della coppia devono rientrare nell'intervallo.", 12, MUTED));
        searchCheck(section, "Solo online", "online", searchValues);
        searchCheck(section, "Solo verificati", "verified", searchValues);
        searchCheck(section, "Nuovi iscritti · 30 giorni", "new", searchValues);
        searchCheck(section, "Attivi stasera", "tonight", searchValues);
        searchCheck(section, "In viaggio o in arrivo", "travel", searchValues);
        advanced.addView(txt("I filtri usano solo le categorie dichiarate nel profilo.", 12, MUTED));
        final LinearLayout resultBox = v();
        // A one-element array gives the lambdas a shared counter they can change. Each Cerca press
        // takes a new id, and responses carrying an older id are dropped.
        final int[] nonce = {0};
        top.addView(btn("Cerca", true, v -> {
            // Blank fields remove their key, so clearing a field also clears that filter. Values
            // are trimmed first, so text that is only spaces counts as blank.
            for (Map.Entry<String, EditText> item : controls.entrySet()) {
                String value = item.getValue().getText().toString().trim();
                if (value.isEmpty()) searchValues.remove(item.getKey());
                else searchValues.put(item.getKey(), value);
            }
            // Maps the Italian scope label to an API value. Tutti sets no scope at all. Any label
            // other than Tutti, Persone, Professionisti or Locali maps to hotels.
            String scopeLabel = String.valueOf(scope.getSelectedItem());
            // The old scope is removed first, so switching back to Tutti does not leave an earlier
            // scope in the query.
            searchValues.remove("scope");
            if (!"Tutti".equals(scopeLabel))
                searchValues.put("scope", scopeLabel.equals("Persone") ? "people" : scopeLabel.equals("Professionisti") ? "professionals" : scopeLabel.equals("Locali") ? "venues" : "hotels");
            // Clears earlier results and any pending load-more button before page 0 of the new
            // search is requested.
            resultBox.removeAllViews();
            int id = ++nonce[0];
            loadSearchResults(resultBox, searchQuery(), 0, nonce, id);
        }));
        advanced.addView(btn("Azzera filtri", false, v -> {
            // Clears every filter, including scopeLabel and scope, then rebuilds the form so all
            // controls show their defaults.
            searchValues.clear();
            browse();
        }));
        root.addView(resultBox);
        resultBox.addView(txt("Scegli cosa cercare e premi Cerca.", 13, MUTED));
    }

    /**
     * Always ends with a question mark or an ampersand, so the caller can append offset directly.
     * For example, nickname=ann and scope=venues give /discover/search?nickname=ann&scope=venues&
     * and then offset=0. An empty map gives /discover/search?offset=0.
     */
    String searchQuery() {
        StringBuilder path = new StringBuilder("/discover/search?");
        for (Map.Entry<String, String> item : searchValues.entrySet())
            if (!item.getKey().equals("scopeLabel"))
                path.append(enc(item.getKey())).append('=').append(enc(item.getValue())).append('&');
        return path.toString();
    }

    /**
     * Loads one page into box and chains further pages through the load-more button. Every page of
     * one search shares the same nonce array and id, so a newer search cancels them all.
     */
    void loadSearchResults(final LinearLayout box, final String base, final int offset, final int[] nonce, final int id) {
        // Each page adds its own status line. Page 0 later shows the total, while later pages
        // blank their line, so the rows stay together.
        final TextView status = txt("Caricamento…", 13, MUTED);
        box.addView(status);
        request("GET", base + "offset=" + offset, null, true, (code, body) -> runOnUiThread(() -> {
            // Drop responses of a left screen or of a search that has been replaced
            if (!box.isAttachedToWindow() || nonce[0] != id) return;
            if (code != 200) {
                // A 400 response is shown as a filter or age-range problem. Any other non-200 code
                // is shown as a connection error.
                status.setText(tr(code == 400 ? "Controlla i filtri e l'intervallo di età." : "Errore di connessione. Riprova."));
                return;
            }
            try {
                JSONObject response = new JSONObject(body);
                JSONArray items = response.getJSONArray("items");
                // The total is shown only on the first page. optInt gives 0 if the field is
                // absent.
                status.setText(offset == 0 ? tr("Risultati") + ": " + response.optInt("total") : "");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // The fallback name is used only when display_name is missing. An empty name
                    // still leads to the question-mark initial below.
                    String name = item.optString("display_name", "Profilo");
                    // Venue rows show their area. Other rows show a location built from country,
                    // province and city.
                    String where = item.optString("kind").equals("venue") ? item.optString("area") : fullLocation(item.optString("country"), item.optString("province"), item.optString("city"));
                    box.addView(row(name.isEmpty() ? "?" : name.substring(0, 1), name, tr(item.optString("profile_type")) + " · " + where, v -> {
                        // The kind field decides the target. Venues open in place from the row's
                        // own fields, while other rows fetch the full profile by user_id.
                        if (item.optString("kind").equals("venue"))
                            venueDetails(item.optString("id"), name, item.optString("area"), item.optString("description"));
                        else openRemoteProfile(item.optString("user_id"));
                    }));
                }
                // isNull is true both for a missing key and for an explicit null, so in either
                // case no load-more button is added.
                if (!response.isNull("nextOffset")) {
                    final int nextOffset = response.getInt("nextOffset");
                    // Same placeholder pattern as dropdownSection: the click handler must remove
                    // the button itself, so it is attached after the button exists.
                    final Button more = btn("Carica altri risultati", false, v -> {
                    });
                    box.addView(more);
                    more.setOnClickListener(v -> {
                        // The button is removed before the next page loads, so a second tap cannot
                        // fetch the same offset twice.
                        box.removeView(more);
                        loadSearchResults(box, base, nextOffset, nonce, id);
                    });
                }
            } catch (Exception ignored) {
                // Any parse failure reports a connection error. Rows already added from this page
                // stay on screen.
                status.setText(tr("Errore di connessione. Riprova."));
            }
        }));
    }

    @Override
    void openRemoteProfile(final String userId) {
        // A non-200 response shows a toast. profile must be present, while tonight is optional and
        // may be null. A body that fails to parse does nothing.
        request("GET", "/profiles/" + userId + "/view", null, true, (code, body) -> {
            if (code != 200) {
                runOnUiThread(() -> Toast.makeText(this, tr("Profilo non disponibile"), Toast.LENGTH_LONG).show());
                return;
            }
            try {
                JSONObject data = new JSONObject(body);
                final JSONObject profile = data.getJSONObject("profile");
                final JSONObject tonight = data.optJSONObject("tonight");
                runOnUiThread(() -> onlineProfile(userId, profile, tonight));
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    void loadProfileDetailsLine(final String userId, final String type, boolean own, final TextView target) {
        // Own details come from the me path, but the composition request below always uses the
        // profiles path with userId.
        request("GET", own ? "/me/profile-details" : "/profiles/" + userId + "/profile-details", null, true, (code, body) -> {
            if (code != 200) return;
            try {
                JSONObject profile = new JSONObject(body).optJSONObject("profile_details");
                if (profile == null) return;
                request("GET", "/profiles/" + userId + "/search-details", null, true, (searchCode, searchBody) -> {
                    String composition = "";
                    // If the composition request fails, composition stays empty, which gives the
                    // default Lei and Lui labels.
                    if (searchCode == 200) try {
                        composition = new JSONObject(searchBody).optString("composition");
                    } catch (Exception ignored) {
                    }
                    String line = tr(type);
                    if ("Coppia".equals(type)) {
                        // The composition picks the member labels. Due uomini gives Lui 1 and Lui
                        // 2, Due donne gives Lei 1 and Lei 2, and anything else gives Lei and Lui.
                        // The female fields always fill the first slot and the male fields the
                        // second.
                        String first = composition.equals("Due uomini") ? "Lui 1" : composition.equals("Due donne") ? "Lei 1" : "Lei";
                        String second = composition.equals("Due uomini") ? "Lui 2" : composition.equals("Due donne") ? "Lei 2" : "Lui";
                        int femaleAge = profile.optInt("age_female");
                        int maleAge = profile.optInt("age_male");
                        // Ages under 18, including a missing field read as 0, leave that member
                        // out. For example, Due donne with ages 30 Bisex and 28 Etero gives Coppia
                        // · Lei 1 30 (Bisex) · Lei 2 28 (Etero).
                        if (femaleAge >= 18)
                            line += " · " + tr(first) + " " + femaleAge + " (" + tr(profile.optString("orientation_female")) + ")";
                        if (maleAge >= 18)
                            line += " · " + tr(second) + " " + maleAge + " (" + tr(profile.optString("orientation_male")) + ")";
                    } else {
                        int age = profile.optInt("age");
                        if (age >= 18)
                            line += " · " + age + " (" + tr(profile.optString("orientation")) + ")";
                    }
                    final String finalLine = line;
                    runOnUiThread(() -> {
                        // The line is only written if the view is still attached, since the user
                        // may have left while the two requests ran.
                        if (target.isAttachedToWindow())
                            target.setText(finalLine);
                    });
                });
            } catch (Exception ignored) {
            }
        });
    }

    @Override
    void renderProfileSettings(JSONObject details) {
        // The parent settings are built first, so the categories button is added after them.
        super.renderProfileSettings(details);
        root.addView(btn("Categorie e preferenze", false, v -> editSearchDetails()));
    }

    /**
     * Builds a collapsible checkbox list backed by a set that is registered in target under key.
     * The listeners change that same set, so the caller reads the final choices from target
     * without touching the views.
     */
    void multiSelect(LinearLayout box, String label, final String key, String[] options, JSONObject source, Map<String, LinkedHashSet<String>> target) {
        LinearLayout section = dropdownSection(box, label, false);
        final LinkedHashSet<String> selected = new LinkedHashSet<>();
        // Saved entries preload the set even if they are not among the options. Such entries get
        // no checkbox and stay in the set.
        JSONArray saved = source.optJSONArray(key);
        if (saved != null)
            for (int i = 0; i < saved.length(); i++) selected.add(saved.optString(i));
        // The set is registered before the checkboxes are built, so target already refers to the
        // live set that later clicks change.
        target.put(key, selected);
        for (final String option : options) {
            CheckBox item = new CheckBox(this);
            item.setText(tr(option));
            item.setTextColor(CREAM);
            item.setChecked(selected.contains(option));
            item.setOnCheckedChangeListener((buttonView, checked) -> {
                if (checked) selected.add(option);
                else selected.remove(option);
            });
            section.addView(item);
        }
    }

    void editSearchDetails() {
        screen(false);
        root.addView(txt("Caricamento…", 13, MUTED));
        // Keeps the current page so a late response can tell whether the user has moved on.
        final LinearLayout page = root;
        request("GET", "/profiles/" + currentUserId + "/search-details", null, true, (code, body) -> runOnUiThread(() -> {
            // Drops the response if root has been replaced since the request was sent. Parse
            // errors are ignored, which leaves the loading text in place.
            if (root != page) return;
            if (code != 200) {
                Toast.makeText(this, tr("Errore di connessione. Riprova."), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                renderSearchDetailsEditor(new JSONObject(body));
            } catch (Exception ignored) {
            }
        }));
    }

    void renderSearchDetailsEditor(final JSONObject data) {
        screen(false);
        root.addView(btn("‹ " + tr("Impostazioni profilo"), false, v -> profileSettingsScreen()));
        root.addView(heading("Categorie e preferenze"));
        // Holds the single-choice values. Only non-empty saved values are preloaded, and the
        // spinners below add or remove entries as choices change.
        final Map<String, String> singles = new LinkedHashMap<>();
        for (String key : new String[]{"composition", "activity"})
            if (!data.optString(key).isEmpty()) singles.put(key, data.optString(key));
        // The composition spinner is shown only for couples, and the activity spinner only for
        // business or professional types. A preloaded value whose spinner is hidden is still sent
        // on save.
        if ("Coppia".equals(type))
            searchSelect(root, "Composizione coppia", "composition", COMPOSITIONS, singles);
        if (isBusinessType(type) || "Professionista".equals(type))
            searchSelect(root, "Attività e ospitalità", "activity", ACTIVITIES, singles);
        final AutoCompleteTextView region = locationInputSuggest("Regione", data.optString("region"), 1);
        root.addView(region);
        final Map<String, LinkedHashSet<String>> sets = new LinkedHashMap<>();
        multiSelect(root, "Identità dichiarata", "identities", IDENTITIES, data, sets);
        multiSelect(root, "Ruoli e lifestyle", "roles", SEARCH_ROLES, data, sets);
        multiSelect(root, "Preferenza lifestyle", "lifestyles", LIFESTYLES, data, sets);
        root.addView(btn("Salva", true, v -> {
            JSONObject body = new JSONObject();
            try {
                // Any JSON error stops filling the body and is swallowed, so the PUT then sends
                // whatever was added before it.
                for (Map.Entry<String, String> item : singles.entrySet())
                    body.put(item.getKey(), item.getValue());
                // Region is always sent, even when empty, unlike the single choices, which are
                // left out when set to Tutti.
                body.put("region", region.getText().toString().trim());
                for (Map.Entry<String, LinkedHashSet<String>> item : sets.entrySet())
                    body.put(item.getKey(), new JSONArray(item.getValue()));
            } catch (Exception ignored) {
            }
            request("PUT", "/me/search-details", body, true, (code, text) -> runOnUiThread(() -> {
                // On success the profile settings screen is shown again. Any other code keeps the
                // editor open with a toast.
                if (code == 200) profileSettingsScreen();
                else Toast.makeText(this, tr("Salvataggio non riuscito"), Toast.LENGTH_LONG).show();
            }));
        }));
    }
}
