/*
 * Builds the user's own profile screen with a drawer that slides in from the left edge, and a
 * left-edge swipe that leads back to that profile from other screens. renderCleanSelf draws the
 * profile, then installSideMenu moves the finished screen into a FrameLayout host that stacks an
 * edge tab, a dimming shade and the drawer, which holds navigation rows and two search forms.
 * dispatchTouchEvent sees every touch before any child: with no drawer installed it tracks the
 * return swipe, otherwise it drags the drawer and settles it open or closed. Each screen() call
 * drops all drawer references, so a drawer lasts only until the next screen is built, while menu
 * rows set returnToProfile for the screens they open.
 */
package com.obvozo.app;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Collections;

import org.json.JSONObject;

public class V27SideMenuActivity extends V26SearchActivity {
    /**
     * Host that wraps the active screen while a drawer exists; dispatchTouchEvent reads null here
     * as "no drawer" and takes the return-swipe path instead.
     */
    FrameLayout menuHost;
    LinearLayout sideMenu;
    View menuShade;
    View menuEdgeHint;
    /**
     * menuOpen is the target state, not the visible one; menuDragging stops the layout listener
     * from snapping the panel back mid-drag; menuCandidate means the current gesture can still
     * become a drag; menuStartedOpen records menuOpen at ACTION_DOWN and fixes the allowed drag
     * direction.
     */
    boolean menuOpen = false;
    boolean menuDragging = false;
    boolean menuCandidate = false;
    boolean menuStartedOpen = false;
    /**
     * Touch-down point, relative to menuHost, for the drawer gesture.
     */
    float menuDownX;
    float menuDownY;
    /**
     * Drawer width in pixels, 86% of the host width, set by the layout listener; it stays 0 until
     * the first layout, and dispatchTouchEvent ignores the drawer until then.
     */
    int menuWidth;
    /**
     * Allows the return swipe on screens without a drawer; menu rows turn it on, while
     * renderCleanSelf and a null or empty token turn it off.
     */
    boolean returnToProfile = false;
    boolean returnCandidate = false;
    boolean returnDragging = false;
    /**
     * Ensures the exclusion listener is added to the content view only once per activity.
     */
    boolean returnEdgeExcluded = false;
    /**
     * Touch-down point, relative to the content view, for the return swipe.
     */
    float returnDownX;
    float returnDownY;

    static {
        // Each row gives one label in six languages; the first, Italian entry matches the keys
        // that tr is called with in this class.
        add("Menu", "Menú", "Menu", "Menu", "Menü", "Menu");
        add("Impostazioni", "Ajustes", "Settings", "Paramètres", "Einstellungen", "Definições");
        add("Gallery privata", "Galería privada", "Private gallery", "Galerie privée", "Private Galerie", "Galeria privada");
        add("Foto pubbliche", "Fotos públicas", "Public photos", "Photos publiques", "Öffentliche Fotos", "Fotos públicas");
        add("Impronta digitale", "Huella digital", "Fingerprint", "Empreinte digitale", "Fingerabdruck", "Impressão digital");
        add("Scorri dal bordo sinistro per aprire il menu", "Desliza desde el borde izquierdo para abrir el menú", "Swipe from the left edge to open the menu", "Glissez depuis le bord gauche pour ouvrir le menu", "Vom linken Rand wischen, um das Menü zu öffnen", "Desliza da margem esquerda para abrir o menu");
        add("Scorri verso destra per chiudere", "Desliza hacia la derecha para cerrar", "Swipe right to close", "Glissez à droite pour fermer", "Nach rechts wischen zum Schließen", "Desliza para a direita para fechar");
    }

    /**
     * Clearing menuHost here matters because dispatchTouchEvent switches to the return-swipe path
     * once it is null; the gesture start fields are not reset, since every ACTION_DOWN rewrites
     * them.
     */
    @Override void screen(boolean nav) {
        // Reinicia el estado del menú lateral antes de reconstruir la pantalla.
        menuHost = null;
        sideMenu = null;
        menuShade = null;
        menuEdgeHint = null;
        menuOpen = false;
        menuDragging = false;
        menuCandidate = false;
        returnCandidate = false;
        returnDragging = false;
        // With no token the return swipe is switched off, and dispatchTouchEvent checks the token
        // again before acting on it.
        if (token == null || token.isEmpty()) returnToProfile = false;
        super.screen(nav);
        // Excluye la banda del borde izquierdo de los gestos del sistema para poder volver al perfil.
        // The content view outlives each screen, so its listener is added once.
        if (returnToProfile && !returnEdgeExcluded && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            returnEdgeExcluded = true;
            // The band is recomputed on every layout so it stays centred: at density 3 and height
            // 1600px, dp(100)=300, giving the rect 0..84 wide and 500..1100 tall, clamped to the
            // view's height.
            findViewById(android.R.id.content).addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
                int centerY = v.getHeight() / 2;
                v.setSystemGestureExclusionRects(Collections.singletonList(new Rect(
                        0, Math.max(0, centerY - dp(100)),
                        dp(28), Math.min(v.getHeight(), centerY + dp(100)))));
            });
        }
    }

    /**
     * returnToProfile is cleared first because this is the profile the swipe would return to;
     * installSideMenu must come last, after screen has placed the new screen in the content view,
     * because it moves that view into its host.
     */
    @Override void renderCleanSelf(JSONObject row, JSONObject lm) {
        returnToProfile = false;
        screen(true);
        addCleanHeader(currentUserId, displayName, type, fullLocation(country, province, city), true);
        addProfileNearbyControl();
        addEditableCard("Descrizione", row.optString("bio", ""), "bio");
        addEditableCard("Interessi", row.optString("interests_text", ""), "interestsText");
        addEditableCard("Cosa cerchiamo", row.optString("looking_for_text", ""), "lookingForText");
        addFourPublicPhotos(currentUserId, true);
        TextView lateralHint = txt("Scorri dal bordo sinistro per aprire il menu", 12, MUTED);
        lateralHint.setGravity(Gravity.CENTER);
        root.addView(lateralHint);
        installSideMenu();
    }

    @Override void addLastMinuteBadge(JSONObject lm, boolean manage, String uid, String name) {
        // The own badge, which the user manages, is not shown here.
        if (!manage) super.addLastMinuteBadge(lm, false, uid, name);
    }

    /**
     * The child count before the call marks where the superclass's views start, so only those
     * views are scanned for the manage button.
     */
    @Override void addFourPublicPhotos(String owner, boolean editable) {
        int firstAdded = root.getChildCount();
        super.addFourPublicPhotos(owner, editable);
        // Quita el botón "Gestisci foto pubbliche" añadido por la superclase.
        if (editable) for (int i = root.getChildCount() - 1; i >= firstAdded; i--) {
            View candidate = root.getChildAt(i);
            if (candidate instanceof Button && ((Button) candidate).getText().toString().equals(tr("Gestisci foto pubbliche"))) root.removeViewAt(i);
        }
    }

    /**
     * Needs the content view's first child to be the screen just built; later children draw on
     * top, so the order is screen, edge tab, shade, drawer.
     */
    void installSideMenu() {
        ViewGroup content = findViewById(android.R.id.content);
        View activeScreen = content.getChildAt(0);
        // A view can have only one parent, so it is detached before the host adopts it, or addView
        // would throw.
        content.removeView(activeScreen);
        FrameLayout host = new FrameLayout(this);
        host.setFitsSystemWindows(true);
        host.addView(activeScreen, new FrameLayout.LayoutParams(-1, -1));
        content.addView(host, new ViewGroup.LayoutParams(-1, -1));
        menuHost = host;
        TextView hint = txt(tr("Menu") + "\n›", 10, GOLD);
        hint.setGravity(Gravity.CENTER);
        hint.setBackground(shape(PANEL, GOLD, 10));
        hint.setContentDescription(tr("Scorri dal bordo sinistro per aprire il menu"));
        hint.setPadding(0, dp(6), 0, dp(6));
        // Marcador en el borde izquierdo, centrado verticalmente.
        host.addView(hint, new FrameLayout.LayoutParams(dp(32), dp(64), Gravity.START | Gravity.CENTER_VERTICAL));
        menuEdgeHint = hint;
        // Full-size layer above the screen and under the drawer; 0x99 alpha is about 60% opacity,
        // and a tap on it closes the drawer.
        View shade = new View(this);
        shade.setBackgroundColor(0x99000000);
        shade.setVisibility(View.GONE);
        shade.setOnClickListener(v -> closeSideMenu());
        host.addView(shade, new FrameLayout.LayoutParams(-1, -1));
        menuShade = shade;
        LinearLayout menu = v();
        menu.setBackgroundColor(0xFF090807);
        menu.setPadding(dp(12), dp(12), dp(12), dp(12));
        menu.setElevation(dp(12));
        menu.setVisibility(View.GONE);
        menu.setContentDescription(tr("Menu"));
        sideMenu = menu;
        // Width 0 is a placeholder; the layout listener sets the real width, and the drawer stays
        // GONE until revealed.
        host.addView(menu, new FrameLayout.LayoutParams(0, -1, Gravity.START));
        TextView close = txt("×", 30, GOLD);
        close.setGravity(Gravity.END);
        close.setPadding(dp(6), dp(3), dp(12), dp(3));
        menu.addView(close, new LinearLayout.LayoutParams(-1, dp(47)));
        close.setOnClickListener(v -> closeSideMenu());
        LinearLayout logo = h();
        logo.setGravity(Gravity.CENTER_VERTICAL);
        logo.setPadding(dp(5), dp(6), dp(2), dp(23));
        menu.addView(logo);
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.logo);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.addView(mark, new LinearLayout.LayoutParams(dp(54), dp(54)));
        LinearLayout brand = v();
        brand.setPadding(dp(9), 0, 0, 0);
        logo.addView(brand, new LinearLayout.LayoutParams(0, -2, 1));
        TextView name = txt("Obvozo", 27, GOLD);
        name.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        brand.addView(name);
        TextView slogan = txt("Free to be yourself.", 16, MUTED);
        slogan.setTypeface(Typeface.create("serif", Typeface.ITALIC));
        brand.addView(slogan);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        // Weight 1 with zero height gives the links all the height left below the close button and
        // logo.
        menu.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout links = v();
        scroll.addView(links);
        addMenuItem(links, "⌂", "Home", this::discover);
        TextView searchHeader = txt("⌕    " + tr("Cerca") + "   ▾", 18, GOLD);
        searchHeader.setGravity(Gravity.CENTER_VERTICAL);
        searchHeader.setPadding(dp(16), dp(14), dp(12), dp(14));
        searchHeader.setBackground(shape(0xFF32271B, 0xFF5A4834, 12));
        searchHeader.setContentDescription(tr("Cerca"));
        links.addView(searchHeader, new LinearLayout.LayoutParams(-1, dp(55)));
        LinearLayout searchEntries = v();
        searchEntries.setVisibility(View.GONE);
        searchEntries.setPadding(dp(5), dp(8), dp(5), dp(6));
        links.addView(searchEntries);
        // Toggles the search forms and flips the arrow on the header to match.
        searchHeader.setOnClickListener(v -> {
            boolean expand = searchEntries.getVisibility() != View.VISIBLE;
            searchEntries.setVisibility(expand ? View.VISIBLE : View.GONE);
            searchHeader.setText("⌕    " + tr("Cerca") + (expand ? "   ▴" : "   ▾"));
        });
        LinearLayout peopleSection = drawerSearchGroup(searchEntries, "Cerca profili");
        Spinner profileType = searchSelect(peopleSection, "Tipo di profilo", "profileType", SEARCH_TYPES, searchValues);
        Spinner orientation = searchSelect(peopleSection, "Sessualità", "orientation", ORIENTATIONS, searchValues);
        EditText peopleCountry = locationInputSuggest("Paese", searchValues.getOrDefault("country", ""), 0); peopleSection.addView(peopleCountry);
        EditText peopleCity = locationInputSuggest("Città", searchValues.getOrDefault("city", ""), 2); peopleSection.addView(peopleCity);
        // searchValues is cleared first so filters from an earlier search can't leak in; "Tutti"
        // means no filter, and blank place fields are skipped.
        peopleSection.addView(btn("Cerca profili", true, v -> {
            searchValues.clear();
            String tipo = String.valueOf(profileType.getSelectedItem());
            String orientamento = String.valueOf(orientation.getSelectedItem());
            if (!"Tutti".equals(tipo)) searchValues.put("profileType", tipo);
            if (!"Tutti".equals(orientamento)) searchValues.put("orientation", orientamento);
            addDrawerSearchPlace("country", peopleCountry); addDrawerSearchPlace("city", peopleCity);
            searchValues.put("scope", "people"); showDrawerSearchResults("Risultati profili", searchQuery(), null);
        }));
        LinearLayout placesSection = drawerSearchGroup(searchEntries, "Locali e hotel");
        EditText placeCountry = locationInputSuggest("Paese", "", 0); placesSection.addView(placeCountry);
        EditText placeCity = locationInputSuggest("Città", "", 2); placesSection.addView(placeCity);
        // Both queries share the same place filters and differ only in scope; scope is removed
        // afterwards so it isn't left in searchValues.
        placesSection.addView(btn("Cerca locali e hotel", true, v -> {
            searchValues.clear(); addDrawerSearchPlace("country", placeCountry); addDrawerSearchPlace("city", placeCity);
            searchValues.put("scope", "venues"); String venues = searchQuery();
            searchValues.put("scope", "hotels"); String hotels = searchQuery();
            searchValues.remove("scope"); showDrawerSearchResults("Locali e hotel", venues, hotels);
        }));
        addMenuItem(links, "◎", "Il mio profilo", this::me);
        addMenuItem(links, "⚙", "Impostazioni", this::profileSettingsScreen);
        // Host width 1080px gives menuWidth round(928.8)=929; layout params are set only when the
        // width changes, because setLayoutParams requests a new layout that would run this
        // listener again.
        host.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            menuWidth = Math.round(host.getWidth() * .86f);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) menu.getLayoutParams();
            if (lp.width != menuWidth) { lp.width = menuWidth; menu.setLayoutParams(lp); }
            // Outside a drag, the panel is snapped to its resting place: 0 when open, -929 when
            // closed in that example.
            if (!menuDragging) menu.setTranslationX(menuOpen ? 0 : -menuWidth);
            // Android 10+: excluye la banda del borde izquierdo de los gestos del sistema.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int centerY = host.getHeight() / 2;
                host.setSystemGestureExclusionRects(Collections.singletonList(new Rect(
                        0, Math.max(0, centerY - dp(100)),
                        dp(28), Math.min(host.getHeight(), centerY + dp(100)))));
            }
        });
        // El menú cerrado queda oculto a la accesibilidad junto con sus elementos.
        sideMenu.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    /**
     * Builds a titled, framed box, adds it to parent and returns it so the caller can append its
     * fields.
     */
    LinearLayout drawerSearchGroup(LinearLayout parent, String title) { LinearLayout box = v(); box.setPadding(dp(10), dp(13), dp(10), dp(12)); box.setBackground(shape(0xFF17130F, 0xFF493824, 13)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.setMargins(0, dp(5), 0, dp(10)); parent.addView(box, lp); TextView label = txt(tr(title), 17, GOLD); label.setPadding(0, 0, 0, dp(10)); label.setTypeface(Typeface.DEFAULT, Typeface.BOLD); box.addView(label); return box; }
    /**
     * Trimmed blank input leaves the key absent, so searchQuery gets no filter for it.
     */
    void addDrawerSearchPlace(String key, EditText input) { String value = input.getText().toString().trim(); if (!value.isEmpty()) searchValues.put(key, value); }

    /**
     * Closing before screen(true) starts the slide-out on the old drawer, which screen then drops;
     * with a second query the results are split into venue and hotel sections, and one page array
     * is passed to every load.
     */
    void showDrawerSearchResults(String title, String query, String secondaryQuery) {
        closeSideMenu(); screen(true); root.addView(heading(title));
        int[] page = {1};
        if (secondaryQuery == null) { LinearLayout results = v(); root.addView(results); loadSearchResults(results, query, 0, page, 1); return; }
        root.addView(section("Locali")); LinearLayout venues = v(); root.addView(venues); loadSearchResults(venues, query, 0, page, 1);
        root.addView(section("Hotel")); LinearLayout hotels = v(); root.addView(hotels); loadSearchResults(hotels, secondaryQuery, 0, page, 1);
    }

    /**
     * The whole row is the clickable, focusable unit and carries the translated label as its
     * description.
     */
    void addMenuItem(LinearLayout parent, String icon, String labelText, Runnable action) {
        LinearLayout row = h();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(4), dp(8), dp(4), dp(8));
        row.setMinimumHeight(dp(52));
        TextView symbol = txt(icon, 24, GOLD);
        symbol.setGravity(Gravity.CENTER);
        // Está duplicado por el nombre de la fila accesible.
        symbol.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(symbol, new LinearLayout.LayoutParams(dp(32), dp(36)));
        row.addView(txt(labelText, 13, CREAM), new LinearLayout.LayoutParams(0, -2, 1));
        row.setClickable(true);
        row.setFocusable(true);
        row.setContentDescription(tr(labelText));
        row.setBackground(shape(PANEL, 0xFF493D2D, 8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(0, dp(3), 0, dp(3));
        parent.addView(row, lp);
        // The drawer is closed before the action runs; every label except "Esci" enables the
        // return swipe for the screen it opens.
        row.setOnClickListener(v -> { closeSideMenu(); returnToProfile = !"Esci".equals(labelText); action.run(); });
    }


    /**
     * Any status other than 200, or a parse failure, passes null to lastMinuteEditor; lm is copied
     * into the effectively final current because the lambda can't capture a reassigned variable.
     */
    void openOwnLastMinute() {
        request("GET", "/last-minute/me", null, true, (c, r) -> { JSONObject lm = null; if (c == 200) try { lm = new JSONObject(r).optJSONObject("last_minute"); } catch (Exception ignored) {} JSONObject current = lm; runOnUiThread(() -> lastMinuteEditor(current)); });
    }

    /**
     * Makes the drawer, shade and accessibility tree visible without moving the panel, so a drag
     * can show it at whatever translation the finger sets.
     */
    void revealSideMenu() {
        if (sideMenu == null) return;
        menuEdgeHint.setVisibility(View.GONE);
        sideMenu.setVisibility(View.VISIBLE);
        sideMenu.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        menuShade.setVisibility(View.VISIBLE);
    }

    /**
     * menuOpen is set before the animation so the layout listener and any pending close end-action
     * see the new target.
     */
    void openSideMenu() {
        if (sideMenu == null) return;
        menuOpen = true;
        revealSideMenu();
        sideMenu.animate().translationX(0).setDuration(160).start();
    }

    /**
     * The panel and shade are held in locals because screen() may clear the fields before the
     * 160ms animation ends.
     */
    void closeSideMenu() {
        LinearLayout closedMenu = sideMenu;
        if (closedMenu == null) return;
        menuOpen = false;
        View closedShade = menuShade;
        closedMenu.animate().translationX(-menuWidth).setDuration(160).withEndAction(() -> {
            // A reopen during the slide-out sets menuOpen again, so the panel is not hidden under
            // the user.
            if (!menuOpen) {
                closedMenu.setVisibility(View.GONE);
                closedMenu.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                closedShade.setVisibility(View.GONE);
                // The edge tab comes back only if this drawer is still the current one.
                if (sideMenu == closedMenu && menuEdgeHint != null) menuEdgeHint.setVisibility(View.VISIBLE);
            }
        }).start();
    }

    /**
     * Two gesture paths share this method: the return swipe when no drawer is installed, and the
     * drawer drag otherwise; both are gated so untracked touches reach super unchanged.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // Sin menú lateral, deslizar desde los 28dp izquierdos hacia la derecha vuelve al perfil.
        if (returnToProfile && menuHost == null && token != null && !token.isEmpty()) {
            View content = findViewById(android.R.id.content);
            int[] loc = new int[2];
            content.getLocationOnScreen(loc);
            float x = event.getRawX() - loc[0], y = event.getRawY() - loc[1];
            int action = event.getActionMasked();
            // A swipe counts only if it starts within 28dp of the content view's left edge.
            if (action == MotionEvent.ACTION_DOWN) { returnDownX = x; returnDownY = y; returnCandidate = x >= 0 && x <= dp(28); returnDragging = false; }
            // A second finger abandons the return swipe.
            if (action == MotionEvent.ACTION_POINTER_DOWN) returnCandidate = false;
            if (action == MotionEvent.ACTION_MOVE && returnCandidate) {
                float dx = x - returnDownX, dy = y - returnDownY;
                // Starts once the swipe is rightward by more than 18dp and more than 1.4 times its
                // vertical travel: dx 30dp with dy 20dp passes, since 30 > 28.
                if (!returnDragging && dx > dp(18) && dx > Math.abs(dy) * 1.4f) {
                    returnDragging = true;
                    // A cancel copy sent to the children lets a button or scroller that saw
                    // ACTION_DOWN let go, since later events are consumed here.
                    MotionEvent cancel = MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel); cancel.recycle();
                } else if (!returnDragging && (dx < -dp(18) || Math.abs(dy) > dp(24))) returnCandidate = false;
                if (returnDragging) return true;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                boolean wasReturning = returnDragging;
                returnDragging = false; returnCandidate = false;
                if (wasReturning) {
                    // Navigation needs more than 72dp across at the same 1.4 ratio: dx 80dp with
                    // dy 40dp opens the profile, since 80 > 56; a shorter swipe is swallowed with
                    // no navigation.
                    if (action == MotionEvent.ACTION_UP && x - returnDownX > dp(72) && x - returnDownX > Math.abs(y - returnDownY) * 1.4f) me();
                    return true;
                }
            }
        }
        // Before the first layout menuWidth is 0, so touches pass through untouched.
        if (menuHost == null || sideMenu == null || menuWidth <= 0) return super.dispatchTouchEvent(event);
        int[] loc = new int[2];
        menuHost.getLocationOnScreen(loc);
        float x = event.getRawX() - loc[0];
        float y = event.getRawY() - loc[1];
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            menuDownX = x;
            menuDownY = y;
            menuStartedOpen = menuOpen;
            menuDragging = false;
            // Con el menú cerrado, el arrastre solo empieza en los 28dp izquierdos.
            menuCandidate = menuStartedOpen || x <= dp(28);
        }
        // A closed drawer can only be dragged right and an open one only left; other directions
        // never start a drag.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && menuCandidate) {
            float dx = x - menuDownX, dy = y - menuDownY;
            if (!menuDragging && Math.abs(dx) > dp(18) && Math.abs(dx) > Math.abs(dy) * 1.4f
                    && ((!menuStartedOpen && dx > 0) || (menuStartedOpen && dx < 0))) {
                menuDragging = true;
                // Stops any settle animation so it doesn't fight the finger.
                sideMenu.animate().cancel();
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                revealSideMenu();
            } else if (!menuDragging && Math.abs(dy) > dp(24) && Math.abs(dy) > Math.abs(dx)) menuCandidate = false;
            if (menuDragging) {
                float start = menuStartedOpen ? 0 : -menuWidth;
                // Clamped to -menuWidth..0: with width 900, starting closed and dx 300, the panel
                // sits at -600.
                sideMenu.setTranslationX(Math.min(0, Math.max(-menuWidth, start + dx)));
                return true;
            }
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            boolean wasDragging = menuDragging;
            menuDragging = false;
            menuCandidate = false;
            if (wasDragging) {
                // A cancel restores the starting state; a drawer that started closed opens once
                // more than 35% shows (translation above -585 for width 900), and an open one
                // stays open unless pushed more than 35% shut.
                boolean open = event.getActionMasked() == MotionEvent.ACTION_CANCEL ? menuStartedOpen
                        : (menuStartedOpen ? sideMenu.getTranslationX() >= -menuWidth * .35f : sideMenu.getTranslationX() > -menuWidth * .65f);
                if (open) openSideMenu(); else closeSideMenu();
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Back closes an open drawer instead of leaving the screen.
     */
    @Override public void onBackPressed() { if (menuOpen) closeSideMenu(); else super.onBackPressed(); }

    @Override void addSettingsDrawer() { /* L'ingranaggio e la voce Settings appartengono al sidebar */ }
}
