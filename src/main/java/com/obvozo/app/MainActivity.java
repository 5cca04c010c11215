/*
 * Builds every screen of a single-activity demo entirely in code, with no layout files. Each
 * screen method first calls screen() to install a fresh scrolling container in the shared root
 * field, then appends views made by small factory helpers. Navigation is done by click listeners
 * that call another screen method, which replaces the whole content view. The profile choices in
 * type, displayName, city, seeks and roles live in fields, so they survive these rebuilds and
 * reappear in the registration steps and the profile screen. Tapping a choice changes a field and
 * redraws the current screen rather than restyling the tapped view.
 */
package com.obvozo.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class MainActivity extends Activity {
    /**
     * Palette used as fill and stroke colours. Color.rgb always sets full alpha, so none of these
     * is 0, and shape() therefore always draws a border when one of them is passed as the stroke.
     */
    final int BG = Color.rgb(8,8,8);
    final int PANEL = Color.rgb(21,18,19);
    final int GOLD = Color.rgb(216,176,106);
    final int CREAM = Color.rgb(244,229,200);
    final int BURG = Color.rgb(123,23,48);
    final int MUTED = Color.rgb(166,153,132);

    /**
     * Vertical container inside the scroll view of whichever screen is showing. Every screen()
     * call reassigns it, so helpers such as brand() and bubble() append to the current screen and
     * must only run after screen().
     */
    LinearLayout root;
    /**
     * Defaults shown until the user changes them: type is set by a tile tap in step 1, and
     * displayName and city are set only when step 2's Continua is pressed.
     */
    String type = "Coppia", displayName = "Alex & Sam", city = "La mia zona";
    /**
     * LinkedHashSet rejects duplicates and keeps insertion order. A toggled-off value that is
     * selected again goes to the end, and me() lists the chips in that order.
     */
    final LinkedHashSet<String> seeks = new LinkedHashSet<>(Arrays.asList("Coppie", "Eventi"));
    /**
     * Optional roles, toggled in step 3 the same way seeks is toggled in step 1.
     */
    final LinkedHashSet<String> roles = new LinkedHashSet<>(Arrays.asList("Switch"));

    /**
     * True only for these two exact strings. Because equals is called on the literal, a null
     * argument returns false instead of throwing.
     */
    static boolean isBusinessType(String value) {
        return "Locale / Club".equals(value) || "Hotel / Resort".equals(value);
    }

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        // Both system bars take the background colour so they blend with the screens; welcome()
        // then builds the first screen.
        getWindow().setStatusBarColor(BG); getWindow().setNavigationBarColor(BG); welcome();
    }

    /**
     * Converts density-independent pixels to device pixels by multiplying by the display density
     * and rounding. For example, 58 at density 2.75 gives 159.5, which rounds to 160.
     */
    int dp(int v){ return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Rounded rectangle whose radius and 1dp border are also given in dp. A stroke of 0 means no
     * border, and a fill of 0 is transparent, which is how btn() draws an outline-only secondary
     * button.
     */
    GradientDrawable shape(int fill, int stroke, int radius){ GradientDrawable d=new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(radius)); if(stroke!=0)d.setStroke(dp(1), stroke); return d; }
    /**
     * setTextSize with a plain number uses sp. Turning off font padding lets the explicit paddings
     * that callers set decide the spacing.
     */
    TextView txt(String t,int size,int color){ TextView v=new TextView(this); v.setText(t); v.setTextSize(size); v.setTextColor(color); v.setIncludeFontPadding(false); return v; }
    LinearLayout v(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout h(){ LinearLayout l=new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); return l; }

    TextView heading(String t){ TextView x=txt(t,29,CREAM); x.setTypeface(Typeface.create("serif",Typeface.BOLD)); x.setPadding(0,dp(10),0,dp(7)); return x; }
    /**
     * A 1px-wide gap whose height is given in dp, so it only adds spacing inside a vertical
     * layout.
     */
    Space space(int h){ Space s=new Space(this); s.setLayoutParams(new LinearLayout.LayoutParams(1,dp(h))); return s; }

    /**
     * In these layout params -1 means MATCH_PARENT. Height 0 with weight 1 gives the scroll view
     * all the height left after the optional nav bar, which keeps the bar pinned at the bottom.
     * setContentView discards the previous screen's views, so no screen keeps state except through
     * fields.
     */
    void screen(boolean nav){ LinearLayout outer=v(); outer.setBackgroundColor(BG); outer.setFitsSystemWindows(true); ScrollView sv=new ScrollView(this); sv.setFillViewport(true); root=v(); root.setPadding(dp(18),dp(12),dp(18),dp(24)); sv.addView(root); outer.addView(sv,new LinearLayout.LayoutParams(-1,0,1)); if(nav)outer.addView(nav()); setContentView(outer);}    

    ImageView logo(int h){ ImageView i=new ImageView(this); i.setImageResource(R.drawable.logo); i.setScaleType(ImageView.ScaleType.CENTER_INSIDE); i.setLayoutParams(new LinearLayout.LayoutParams(-1,dp(h))); return i; }

    /**
     * Full-width pill button, 58dp tall. Primary (p true) is gold with black text; otherwise the
     * fill is transparent, leaving a gold outline and cream text.
     */
    Button btn(String t,boolean p,View.OnClickListener c){ Button b=new Button(this); b.setAllCaps(false); b.setText(t); b.setTextSize(18); b.setTypeface(Typeface.DEFAULT,Typeface.BOLD); b.setTextColor(p?Color.BLACK:CREAM); b.setBackground(shape(p?GOLD:0,GOLD,28)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(58)); lp.setMargins(0,dp(6),0,dp(6)); b.setLayoutParams(lp); b.setOnClickListener(c); return b; }

    /**
     * Wrap-content-width chip, 44dp tall. The selected flag only chooses the colours at creation
     * time, so callers rebuild the screen to show a new selection.
     */
    TextView chip(String t,boolean selected,View.OnClickListener c){ TextView tv=txt(t,15,CREAM); tv.setGravity(Gravity.CENTER); tv.setPadding(dp(14),dp(10),dp(14),dp(10)); tv.setBackground(shape(selected?BURG:PANEL,selected?GOLD:Color.rgb(82,67,49),22)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-2,dp(44)); lp.setMargins(dp(4),dp(4),dp(4),dp(4)); tv.setLayoutParams(lp); tv.setOnClickListener(c); return tv; }

    /**
     * Single-line field with preset layout params. Step 2 relies on those params existing when it
     * enlarges the bio field through getLayoutParams.
     */
    EditText input(String hint,String value){ EditText e=new EditText(this); e.setHint(hint); e.setHintTextColor(MUTED); e.setText(value); e.setTextColor(CREAM); e.setTextSize(17); e.setSingleLine(true); e.setPadding(dp(15),dp(10),dp(15),dp(10)); e.setBackground(shape(PANEL,Color.rgb(82,67,49),17)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(56)); lp.setMargins(0,dp(5),0,dp(9)); e.setLayoutParams(lp); return e; }

    /**
     * Full-width card with a bold gold title over muted body text.
     */
    LinearLayout info(String t,String s){ LinearLayout l=v(); l.setPadding(dp(15),dp(13),dp(15),dp(13)); l.setBackground(shape(PANEL,Color.rgb(82,67,49),17)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(0,dp(12),0,dp(8)); l.setLayoutParams(lp); TextView a=txt(t,16,GOLD); a.setTypeface(Typeface.DEFAULT,Typeface.BOLD); l.addView(a); l.addView(txt(s,14,MUTED)); return l; }

    TextView section(String t){ TextView x=txt(t,22,CREAM); x.setTypeface(Typeface.create("serif",Typeface.BOLD)); x.setPadding(0,dp(17),0,dp(8)); return x; }

    void brand(){ root.addView(logo(160)); TextView name=txt("Vibra",37,GOLD); name.setGravity(Gravity.CENTER); name.setTypeface(Typeface.DEFAULT,Typeface.BOLD); root.addView(name); TextView tag=txt("A place to be yourself",20,CREAM); tag.setGravity(Gravity.CENTER); tag.setTypeface(Typeface.create("cursive",Typeface.ITALIC)); tag.setPadding(0,dp(3),0,dp(6)); root.addView(tag); TextView t=txt("LGBTQIA+ friendly · 18+",13,MUTED); t.setGravity(Gravity.CENTER); root.addView(t); }

    /**
     * The three chips have empty listeners and change nothing. Registrati starts registration at
     * step 1, and Accedi goes straight to discover() without any credentials.
     */
    void welcome(){ screen(false); root.addView(space(20)); brand(); TextView h=heading("Connessioni discrete.\nEventi reali. Libertà di essere."); h.setGravity(Gravity.CENTER); root.addView(h); TextView s=txt("Community 18+ per coppie, singoli, locali ed eventi.",16,MUTED); s.setGravity(Gravity.CENTER); s.setPadding(0,dp(8),0,dp(18)); root.addView(s); LinearLayout r=h(); r.setGravity(Gravity.CENTER); r.addView(chip("Coppie",true,c->{})); r.addView(chip("Singoli",false,c->{})); r.addView(chip("Eventi",false,c->{})); root.addView(r); root.addView(space(12)); root.addView(btn("Registrati",true,c->register(1))); root.addView(btn("Accedi",false,c->discover())); root.addView(info("Privacy, discrezione e controllo","Posizione approssimativa, album privati e modalità discreta.")); TextView age=txt("Solo per adulti 18+",14,MUTED); age.setGravity(Gravity.CENTER); root.addView(age); }

    /**
     * Rebuilds the whole step on each call, which is why the toggles call register again with the
     * same step. Any step other than 1 or 2 shows the roles page, which is the "3 of 3" case. In
     * step 2, Continua copies the name and city fields into displayName and city before moving on,
     * while the bio text is never stored and Indietro discards the edits.
     */
    void register(int step){ screen(false); root.addView(logo(90)); TextView t=txt("Vibra",25,GOLD); t.setGravity(Gravity.CENTER); root.addView(t); TextView p=txt("Passo "+step+" di 3",14,MUTED); p.setGravity(Gravity.CENTER); root.addView(p);
        if(step==1){ root.addView(heading("Crea il tuo profilo")); root.addView(txt("Scegli come vuoi entrare in Vibra.",16,MUTED));
            // The loop steps line by 2, so the eight types give rows starting at 0, 2, 4 and 6.
            // Math.min would leave a single tile in the last row if the count were odd. Width 0
            // with weight 1 splits each row equally, and x is a fresh local per tile, so each
            // listener sets its own type.
            String[] types={"Coppia","Singola","Singolo","Gay","Lesbica","Trans","Trav / Crossdresser","Business"};
            // Two profile-type tiles per row
            for(int line=0; line<types.length; line+=2){ LinearLayout r=h(); for(int i=line;i<Math.min(line+2,types.length);i++){ String x=types[i]; TextView chip=txt((type.equals(x)?"✓  ":"")+x,16,CREAM); chip.setGravity(Gravity.CENTER); chip.setBackground(shape(type.equals(x)?BURG:PANEL,type.equals(x)?GOLD:Color.rgb(82,67,49),17)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(72),1); lp.setMargins(dp(4),dp(4),dp(4),dp(4)); chip.setLayoutParams(lp); chip.setOnClickListener(c->{type=x; register(1);}); r.addView(chip);} root.addView(r); }
            // Each tap adds or removes the goal and then redraws step 1. The row scrolls sideways
            // because six chips can exceed the screen width. Continua moves on with whatever
            // selection stands, even an empty set.
            root.addView(section("Cosa cerchi?")); LinearLayout r=h(); String[] goals={"Coppie","Singoli","Singole","Eventi","Locali","Amicizie"}; for(String g:goals){ r.addView(chip(g,seeks.contains(g),c->{if(seeks.contains(g))seeks.remove(g);else seeks.add(g);register(1);})); } HorizontalScrollView hs=new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false); hs.addView(r); root.addView(hs); root.addView(btn("Continua",true,c->register(2)));
        } else if(step==2){ root.addView(heading("Presentati")); root.addView(txt("Nome, zona e una breve descrizione.",16,MUTED)); EditText name=input("Nome visualizzato",displayName), c=input("Città o zona",city); root.addView(name); root.addView(c); EditText bio=input("Bio","Cerchiamo persone educate, discrete e con cui sentirsi a proprio agio."); bio.setSingleLine(false); bio.setMinLines(4); bio.getLayoutParams().height=dp(105); root.addView(bio); root.addView(info("Posizione protetta","Mostriamo solo una distanza approssimativa, mai il punto esatto.")); root.addView(btn("Continua",true,x->{displayName=name.getText().toString(); city=c.getText().toString(); register(3);})); root.addView(btn("Indietro",false,x->register(1)));
        } else { root.addView(heading("Ruoli e interessi")); root.addView(txt("Opzionali: li mostri solo se vuoi.",16,MUTED)); String[]rr={"Master","Mistress","Daddy","Dom/Domme","Sub","Switch","Slave"}; LinearLayout r=h(); for(String x:rr)r.addView(chip(x,roles.contains(x),c->{if(roles.contains(x))roles.remove(x);else roles.add(x);register(3);})); HorizontalScrollView hs=new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false); hs.addView(r); root.addView(hs); root.addView(info("Consenso e controllo","Album privati, blocco, segnalazione e visibilità restano sotto il tuo controllo.")); root.addView(btn("Entra in Vibra",true,c->discover())); root.addView(btn("Indietro",false,c->register(2))); TextView ok=txt("Continuando confermi di avere almeno 18 anni.",13,MUTED); ok.setGravity(Gravity.CENTER); root.addView(ok); } }

    /**
     * screen(true) adds the bottom nav. The heading gets weight 1 so the discreet-mode chip sits
     * at the right. Each profile array holds initials, name, ages, type and distance, in the order
     * that profile() and user() read by index.
     */
    void discover(){ screen(true); LinearLayout top=h(); top.addView(heading("Scopri"),new LinearLayout.LayoutParams(0,-2,1)); top.addView(chip("Modalità discreta",true,c->{})); root.addView(top); root.addView(txt("Persone, locali ed eventi vicino a te · zona approssimativa",15,MUTED)); root.addView(input("Cerca per nome, interessi, locali...","")); root.addView(section("Stasera")); LinearLayout f=h(); f.addView(chip("Disponibili",true,c->{})); f.addView(chip("Coppie",false,c->{})); f.addView(chip("Eventi",false,c->{})); root.addView(f); root.addView(section("Utenti vicino a te")); HorizontalScrollView hs=new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false); LinearLayout profiles=h(); String[][] p={{"L&M","Luca & Marta","32 · 34","Coppia","2 km"},{"G","Giulia","28","Singola","3 km"},{"M","Marco","36","Singolo","4 km"},{"A&S","Ale & Sara","29 · 31","Coppia","6 km"}}; for(String[] x:p) profiles.addView(profile(x)); hs.addView(profiles); root.addView(hs); root.addView(section("Locali & Club")); root.addView(venue("Velvet Club","3 km · Live DJ")); root.addView(venue("Le Privé","5 km · Cocktail & Lounge")); root.addView(section("Eventi in programma")); root.addView(event("White Night","Sab 24 Mag · Total White","124 partecipanti")); root.addView(event("Private Masquerade","Ven 30 Mag · Dress code elegante","86 partecipanti")); root.addView(info("Privacy sempre al primo posto","La tua posizione esatta non viene mostrata agli altri utenti.")); }

    /**
     * Fixed 168x205dp card with a 10dp right margin so the cards are spaced in the horizontal row.
     * A tap passes the same array on to user().
     */
    View profile(String[] x){ LinearLayout l=v(); l.setPadding(dp(11),dp(11),dp(11),dp(11)); l.setBackground(shape(PANEL,GOLD,17)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(168),dp(205)); lp.setMargins(0,0,dp(10),0); l.setLayoutParams(lp); TextView b=txt(x[0],23,CREAM); b.setGravity(Gravity.CENTER); b.setTypeface(Typeface.DEFAULT,Typeface.BOLD); b.setBackground(shape(BURG,GOLD,46)); l.addView(b,new LinearLayout.LayoutParams(dp(74),dp(74))); TextView n=txt(x[1]+"  ✓",17,CREAM); n.setTypeface(Typeface.DEFAULT,Typeface.BOLD); n.setPadding(0,dp(10),0,0); l.addView(n); l.addView(txt(x[2]+" · "+x[3],14,MUTED)); l.addView(txt("circa "+x[4]+" · online",14,GOLD)); l.setOnClickListener(c->user(x)); return l; }

    /**
     * Display-only card with no click listener.
     */
    View venue(String name,String desc){ LinearLayout l=v(); l.setPadding(dp(15),dp(13),dp(15),dp(13)); l.setBackground(shape(Color.rgb(29,16,19),Color.rgb(100,62,51),17)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(82)); lp.setMargins(0,dp(5),0,dp(5)); l.setLayoutParams(lp); TextView n=txt(name,18,CREAM); n.setTypeface(Typeface.DEFAULT,Typeface.BOLD); l.addView(n); l.addView(txt(desc,14,GOLD)); return l; }

    /**
     * Tapping an event only shows a toast; nothing is saved.
     */
    View event(String t,String a,String b){ LinearLayout l=v(); l.setPadding(dp(15),dp(12),dp(15),dp(12)); l.setBackground(shape(Color.rgb(35,14,21),GOLD,17)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(105)); lp.setMargins(0,dp(5),0,dp(5)); l.setLayoutParams(lp); TextView tt=txt(t,20,CREAM); tt.setTypeface(Typeface.create("serif",Typeface.BOLD)); l.addView(tt); l.addView(txt(a,14,GOLD)); l.addView(txt(b,14,MUTED)); l.setOnClickListener(c->Toast.makeText(this,"Evento salvato nella demo",Toast.LENGTH_SHORT).show()); return l; }

    /**
     * The back link calls discover(), which rebuilds that screen from scratch instead of returning
     * to the earlier view tree.
     */
    void user(String[] x){ screen(false); TextView back=txt("‹ Torna",16,GOLD); back.setOnClickListener(c->discover()); root.addView(back); TextView b=txt(x[0],31,CREAM); b.setGravity(Gravity.CENTER); b.setBackground(shape(BURG,GOLD,65)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(115),dp(115)); lp.gravity=Gravity.CENTER_HORIZONTAL; b.setLayoutParams(lp); root.addView(b); TextView n=heading(x[1]+"  ✓"); n.setGravity(Gravity.CENTER); root.addView(n); TextView s=txt(x[2]+" · "+x[3]+" · circa "+x[4],15,GOLD); s.setGravity(Gravity.CENTER); root.addView(s); root.addView(info("Disponibili stasera","Profilo verificato · posizione approssimativa · discrezione attiva")); root.addView(section("Su di noi")); root.addView(txt("Persone tranquille, educate e rispettose. Preferiamo conoscerci con calma e decidere insieme, senza pressioni.",16,CREAM)); root.addView(btn("Mostra interesse",true,c->Toast.makeText(this,"Interesse inviato",Toast.LENGTH_SHORT).show())); root.addView(btn("Richiedi album privato",false,c->Toast.makeText(this,"Richiesta album inviata",Toast.LENGTH_SHORT).show())); }

    /**
     * labels and icons are parallel arrays of five, matching the loop bound. x is a final copy of
     * i for the lambda, and index 4 falls through to me(). Width 0 with weight 1 gives each item a
     * fifth of the bar.
     */
    LinearLayout nav(){ LinearLayout nav=h(); nav.setBackgroundColor(Color.rgb(14,12,12)); nav.setGravity(Gravity.CENTER); String[] labels={"Scopri","Match","Chat","Eventi","Profilo"}; String[] icons={"◈","♥","●","▣","♙"}; for(int i=0;i<5;i++){ final int x=i; LinearLayout item=v(); item.setGravity(Gravity.CENTER); TextView icon=txt(icons[i],21,GOLD); icon.setGravity(Gravity.CENTER); TextView label=txt(labels[i],11,CREAM); label.setGravity(Gravity.CENTER); item.addView(icon); item.addView(label); item.setOnClickListener(c->{if(x==0)discover();else if(x==1)matches();else if(x==2)chats();else if(x==3)events();else me();}); nav.addView(item,new LinearLayout.LayoutParams(0,dp(62),1)); } return nav; }

    /**
     * Avatar, then a text column with weight 1 that takes the remaining width, then a chevron, so
     * long text never pushes the chevron off the row.
     */
    View row(String a,String n,String s,View.OnClickListener c){ LinearLayout r=h(); r.setGravity(Gravity.CENTER_VERTICAL); r.setPadding(dp(12),dp(11),dp(12),dp(11)); r.setBackground(shape(PANEL,Color.rgb(73,58,40),16)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(82)); lp.setMargins(0,dp(5),0,dp(5)); r.setLayoutParams(lp); TextView av=txt(a,15,CREAM); av.setGravity(Gravity.CENTER); av.setBackground(shape(BURG,GOLD,30)); r.addView(av,new LinearLayout.LayoutParams(dp(54),dp(54))); LinearLayout t=v(); t.setPadding(dp(12),0,0,0); TextView nn=txt(n,17,CREAM); nn.setTypeface(Typeface.DEFAULT,Typeface.BOLD); t.addView(nn); t.addView(txt(s,14,MUTED)); r.addView(t,new LinearLayout.LayoutParams(0,-2,1)); r.addView(txt("›",28,GOLD)); r.setOnClickListener(c); return r; }

    /**
     * Each row opens chat() with the name in the second column; the third column is only the
     * subtitle.
     */
    void matches(){ screen(true); root.addView(heading("Match")); root.addView(txt("Interessi reciproci e nuove connessioni.",15,MUTED)); String[][] m={{"L&M","Luca & Marta","Match oggi"},{"G","Giulia","Match ieri"},{"A&S","Ale & Sara","Match 3 giorni fa"}}; for(String[] x:m) root.addView(row(x[0],x[1],x[2],c->chat(x[1]))); }

    /**
     * Same row layout as matches(), with the last message shown as the subtitle.
     */
    void chats(){ screen(true); root.addView(heading("Chat")); root.addView(txt("Messaggi privati e notifiche discrete.",15,MUTED)); String[][] m={{"L&M","Luca & Marta","Ciao! Ci fa piacere conoscervi"},{"G","Giulia","Ci vediamo alla White Night?"},{"A&S","Ale & Sara","Abbiamo accettato la richiesta album."}}; for(String[] x:m) root.addView(row(x[0],x[1],x[2],c->chat(x[1]))); }

    /**
     * bubble() always appends at the end of root, below the buttons. The send handler therefore
     * takes that last child, removes it and reinserts it at the index of msg, which places it
     * after the earlier bubbles and just above the input. Input that trims to empty is ignored.
     * Sent messages exist only in the current view tree, so reopening the chat shows only the
     * three fixed bubbles.
     */
    void chat(String name){ screen(false); TextView b=txt("‹ Chat",16,GOLD); b.setOnClickListener(c->chats()); root.addView(b); TextView h=heading(name); h.setGravity(Gravity.CENTER); root.addView(h); root.addView(txt("Profilo verificato · modalità discreta",13,MUTED)); bubble("Ciao! Ci fa piacere conoscervi.",false); bubble("Anche a noi. Avete programmi per sabato?",true); bubble("Pensavamo alla White Night.",false); EditText msg=input("Scrivi un messaggio...",""); root.addView(msg); root.addView(btn("Invia",true,c->{String t=msg.getText().toString().trim(); if(!t.isEmpty()){bubble(t,true); View sent=root.getChildAt(root.getChildCount()-1); root.removeView(sent); root.addView(sent,root.indexOfChild(msg)); msg.setText(""); }})); root.addView(btn("Torna alle chat",false,c->chats())); }

    /**
     * Width is 72% of the screen in pixels, truncated by the int cast: 1080 px gives 777. Gravity
     * END or START aligns the bubble to the right for the user's own messages and to the left
     * otherwise.
     */
    void bubble(String s,boolean me){ TextView t=txt(s,16,CREAM); t.setPadding(dp(13),dp(10),dp(13),dp(10)); t.setBackground(shape(me?BURG:PANEL,me?GOLD:Color.rgb(73,58,40),17)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams((int)(getResources().getDisplayMetrics().widthPixels*0.72),-2); lp.gravity=me?Gravity.END:Gravity.START; lp.setMargins(0,dp(5),0,dp(5)); t.setLayoutParams(lp); root.addView(t); }

    /**
     * Fixed listing built from the same event() and venue() cards as discover().
     */
    void events(){ screen(true); root.addView(heading("Eventi & Locali")); root.addView(txt("Serate, privé, bar e appuntamenti della community.",15,MUTED)); root.addView(section("Questa settimana")); root.addView(event("White Night","Sab 24 Mag · Milano","124 partecipanti")); root.addView(event("Velvet Live DJ","Sab 24 Mag · Velvet Club","78 partecipanti")); root.addView(event("Private Masquerade","Ven 30 Mag · Dress code elegante","86 partecipanti")); root.addView(section("Locali")); root.addView(venue("Velvet Club","Club privé · 3 km")); root.addView(venue("Le Privé","Lounge & bar · 5 km")); }

    /**
     * Shows the current field values, with seeks and roles in set order; an empty set leaves an
     * empty row. Modifica profilo reopens step 2 prefilled from displayName and city. Esci returns
     * to welcome() without resetting any field.
     */
    void me(){ screen(true); root.addView(heading("Profilo")); TextView b=txt("A&S",27,CREAM); b.setGravity(Gravity.CENTER); b.setBackground(shape(BURG,GOLD,55)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(96),dp(96)); lp.gravity=Gravity.CENTER_HORIZONTAL; b.setLayoutParams(lp); root.addView(b); TextView n=txt(displayName+"  ✓",22,CREAM); n.setGravity(Gravity.CENTER); n.setTypeface(Typeface.DEFAULT,Typeface.BOLD); root.addView(n); TextView t=txt(type+" · "+city,15,GOLD); t.setGravity(Gravity.CENTER); root.addView(t); root.addView(info("Modalità discreta attiva","Notifiche neutrali e distanza approssimativa.")); root.addView(section("Cerchiamo")); LinearLayout s=h(); for(String x:seeks) s.addView(chip(x,true,c->{})); root.addView(s); root.addView(section("Ruoli opzionali")); LinearLayout r=h(); for(String x:roles) r.addView(chip(x,true,c->{})); root.addView(r); root.addView(btn("Album privato",false,c->Toast.makeText(this,"Album privato demo",Toast.LENGTH_SHORT).show())); root.addView(btn("Modifica profilo",false,c->register(2))); root.addView(btn("Esci dalla demo",false,c->welcome())); }
}
