/*
 * Adds six-language labels and the chat, match and review screens on top of V1ObvozoActivity.
 * Every text builder is overridden to pass its label through tr, which looks up Italian keys in
 * I18N. It also translates keys behind one of four icon prefixes, and outside Italian it replaces
 * profile-type and zone words inside longer text. The language is read from SharedPreferences
 * before super.onCreate runs, and languageScreen saves a new choice and calls recreate. Each
 * network screen clears the UI with screen, calls request with a method, path, body and a (status,
 * body) callback, and posts its view changes through runOnUiThread.
 */
package com.obvozo.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Works by overriding the parent's builders and screens, so the parent's own screens get
 * translated labels without changing the parent's code.
 */
public class V2ObvozoActivity extends V1ObvozoActivity {

    /**
     * Languages that automatic mode may adopt from the device locale, in the same order as the
     * columns built by add.
     */
    private static final String[] LANG_CODES = new String[]{"it","es","en","fr","de","pt"};

    /**
     * Keyed by the Italian text, so callers pass Italian strings and tr swaps them at display
     * time. The static block fills it once per class load. A repeated key would replace the
     * earlier row.
     */
    static final LinkedHashMap<String,String[]> I18N = new LinkedHashMap<>();
    static { add("Accedi","Acceder","Sign in","Connexion","Anmelden","Entrar");add("Crea account","Crear cuenta","Create account","Cr\u00e9er un compte","Konto erstellen","Criar conta");add("Registrati","Reg\u00edstrate","Register","S'inscrire","Registrieren","Registar");add("Scopri","Descubrir","Discover","D\u00e9couvrir","Entdecken","Descobrir");add("Match","Match","Match","Match","Match","Match");add("Chat","Chat","Chat","Chat","Chat","Chat");add("Eventi","Eventos","Events","\u00c9v\u00e9nements","Events","Eventos");add("Profilo","Perfil","Profile","Profil","Profil","Perfil");add("Il tuo profilo","Tu perfil","Your profile","Votre profil","Dein Profil","O teu perfil");add("Modifica e sincronizza profilo","Editar y sincronizar perfil","Edit and sync profile","Modifier et synchroniser le profil","Profil bearbeiten und synchronisieren","Editar e sincronizar perfil");add("Gallery privata","Galer\u00eda privada","Private gallery","Galerie priv\u00e9e","Private Galerie","Galeria privada");add("Collega il partner","Vincular pareja","Link partner","Lier le partenaire","Partner verkn\u00fcpfen","Ligar parceiro");add("Notifiche","Notificaciones","Notifications","Notifications","Benachrichtigungen","Notifica\u00e7\u00f5es");add("Premium","Premium","Premium","Premium","Premium","Premium");add("Blocchi","Bloqueos","Blocked profiles","Blocages","Blockierungen","Bloqueios");add("Esci","Cerrar sesi\u00f3n","Sign out","D\u00e9connexion","Abmelden","Sair");add("Lingua","Idioma","Language","Langue","Sprache","Idioma");add("Scegli lingua","Elegir idioma","Choose language","Choisir la langue","Sprache w\u00e4hlen","Escolher idioma");add("Automatico","Autom\u00e1tico","Automatic","Automatique","Automatisch","Autom\u00e1tico");add("Indietro","Atr\u00e1s","Back","Retour","Zur\u00fcck","Voltar");add("Torna","Volver","Back","Retour","Zur\u00fcck","Voltar");add("Messaggio","Mensaje","Message","Message","Nachricht","Mensagem");add("Scrivi un messaggio...","Escribe un mensaje...","Write a message...","\u00c9crivez un message...","Nachricht schreiben...","Escreva uma mensagem...");add("Invia","Enviar","Send","Envoyer","Senden","Enviar");add("Conversazioni","Conversaciones","Conversations","Conversations","Unterhaltungen","Conversas");add("Caricamento\u2026","Cargando\u2026","Loading\u2026","Chargement\u2026","Laden\u2026","A carregar\u2026");add("Caricamento messaggi\u2026","Cargando mensajes\u2026","Loading messages\u2026","Chargement des messages\u2026","Nachrichten werden geladen\u2026","A carregar mensagens\u2026");add("Inizia la conversazione","Inicia la conversaci\u00f3n","Start the conversation","Commencez la conversation","Unterhaltung beginnen","Iniciar conversa");add("Nessuna conversazione ancora","Todav\u00eda no hay conversaciones","No conversations yet","Aucune conversation pour le moment","Noch keine Unterhaltungen","Ainda sem conversas");add("Match per divertirsi","Match para divertirse","Matches for fun","Matchs pour s'amuser","Matches zum Spa\u00df","Matches por divers\u00e3o");add("Nessun match ancora","Todav\u00eda no hay match","No matches yet","Aucun match pour le moment","Noch keine Matches","Ainda sem matches");add("Mostra interesse","Mostrar inter\u00e9s","Show interest","Montrer de l'int\u00e9r\u00eat","Interesse zeigen","Mostrar interesse");add("Richiedi gallery privata","Solicitar galer\u00eda privada","Request private gallery","Demander la galerie priv\u00e9e","Private Galerie anfragen","Pedir galeria privada");add("Inserisci codice gallery","Introducir c\u00f3digo de galer\u00eda","Enter gallery code","Entrer le code de galerie","Galerie-Code eingeben","Inserir c\u00f3digo da galeria");add("Apri gallery autorizzata","Abrir galer\u00eda autorizada","Open authorized gallery","Ouvrir la galerie autoris\u00e9e","Freigegebene Galerie \u00f6ffnen","Abrir galeria autorizada");add("Segnala profilo","Reportar perfil","Report profile","Signaler le profil","Profil melden","Denunciar perfil");add("Blocca profilo","Bloquear perfil","Block profile","Bloquer le profil","Profil blockieren","Bloquear perfil");add("Qui stasera","Aqu\u00ed esta noche","Here tonight","Ici ce soir","Heute Abend hier","Aqui esta noite");add("Presentazione","Presentaci\u00f3n","About","Pr\u00e9sentation","\u00dcber mich","Apresenta\u00e7\u00e3o");add("Abbiamo fatto un incontro","Hemos tenido un encuentro","We met in person","Nous nous sommes rencontr\u00e9s","Wir haben uns getroffen","Tivemos um encontro");add("Incontri e stelle private","Encuentros y estrellas privadas","Meetings & private stars","Rencontres et \u00e9toiles priv\u00e9es","Treffen & private Sterne","Encontros e estrelas privadas");add("Conferma incontro","Confirmar encuentro","Confirm meeting","Confirmer la rencontre","Treffen best\u00e4tigen","Confirmar encontro");add("Valuta incontro","Valorar encuentro","Rate meeting","\u00c9valuer la rencontre","Treffen bewerten","Avaliar encontro");add("Coinvolgimento","Implicaci\u00f3n","Engagement","Implication","Einbindung","Envolvimento");add("Gioco / Intesa","Juego / Sinton\u00eda","Playfulness / Chemistry","Jeu / Alchimie","Spiel / Chemie","Jogo / Sintonia");add("Simpatia","Simpat\u00eda","Friendliness","Sympathie","Sympathie","Simpatia");add("Rispetto","Respeto","Respect","Respect","Respekt","Respeito");add("Discrezione","Discreci\u00f3n","Discretion","Discr\u00e9tion","Diskretion","Discri\u00e7\u00e3o");add("Media generale","Media general","Overall average","Moyenne g\u00e9n\u00e9rale","Gesamtdurchschnitt","M\u00e9dia geral");add("Solo tu puoi vedere queste stelle.","Solo t\u00fa puedes ver estas estrellas.","Only you can see these stars.","Vous seul pouvez voir ces \u00e9toiles.","Nur du kannst diese Sterne sehen.","S\u00f3 tu podes ver estas estrelas.");add("Recensioni","Rese\u00f1as","Reviews","Avis","Bewertungen","Avalia\u00e7\u00f5es");add("Recensioni Professionista","Rese\u00f1as del profesional","Professional reviews","Avis du professionnel","Bewertungen des Profis","Avalia\u00e7\u00f5es do profissional");add("Lascia una recensione","Dejar una rese\u00f1a","Leave a review","Laisser un avis","Bewertung schreiben","Deixar avalia\u00e7\u00e3o");add("Comunicazione","Comunicaci\u00f3n","Communication","Communication","Kommunikation","Comunica\u00e7\u00e3o");add("Affidabilit\u00e0","Fiabilidad","Reliability","Fiabilit\u00e9","Zuverl\u00e4ssigkeit","Fiabilidade");add("Corrispondenza al profilo","Correspondencia con el perfil","Profile accuracy","Conformit\u00e9 au profil","Profilgenauigkeit","Correspond\u00eancia ao perfil");add("Recensione","Rese\u00f1a","Review","Avis","Bewertung","Avalia\u00e7\u00e3o");add("Pubblica recensione","Publicar rese\u00f1a","Publish review","Publier l'avis","Bewertung ver\u00f6ffentlichen","Publicar avalia\u00e7\u00e3o");add("Nessuna recensione","Sin rese\u00f1as","No reviews","Aucun avis","Keine Bewertungen","Sem avalia\u00e7\u00f5es");add("Chat Premium","Chat Premium","Premium chat","Chat Premium","Premium-Chat","Chat Premium");add("Dopo i 90 giorni gratuiti serve Premium per inviare e rispondere ai messaggi.","Despu\u00e9s de los 90 d\u00edas gratis necesitas Premium para enviar y responder mensajes.","After the 90 free days, Premium is required to send and reply to messages.","Apr\u00e8s les 90 jours gratuits, Premium est requis pour envoyer et r\u00e9pondre aux messages.","Nach den 90 kostenlosen Tagen ist Premium zum Senden und Antworten erforderlich.","Ap\u00f3s os 90 dias gr\u00e1tis, \u00e9 necess\u00e1rio Premium para enviar e responder mensagens.");add("La chat non richiede un match.","El chat no requiere match.","Chat does not require a match.","Le chat ne n\u00e9cessite pas de match.","Chat erfordert kein Match.","O chat n\u00e3o exige match.");add("Professionista","Profesional","Professional","Professionnel","Profi","Profissional");add("Locale / Club","Local / Club","Venue / Club","Lieu / Club","Location / Club","Local / Clube");add("Coppia","Pareja","Couple","Couple","Paar","Casal");add("Singola","Mujer soltera","Single woman","Femme c\u00e9libataire","Single-Frau","Mulher solteira");add("Singolo","Hombre soltero","Single man","Homme c\u00e9libataire","Single-Mann","Homem solteiro");add("Zona non indicata","Zona no indicada","Area not specified","Zone non indiqu\u00e9e","Ort nicht angegeben","Zona n\u00e3o indicada");add("zona non impostata","zona no configurada","area not set","zone non d\u00e9finie","Ort nicht festgelegt","zona n\u00e3o definida");add("Salva","Guardar","Save","Enregistrer","Speichern","Guardar");add("Annulla","Cancelar","Cancel","Annuler","Abbrechen","Cancelar"); }

    /**
     * Stores the Italian text itself at index 0, so langIndex 0 returns the key unchanged.
     */
    static void add(String it,String es,String en,String fr,String de,String pt) { I18N.put(it,new String[]{it,es,en,fr,de,pt}); }

    /**
     * The stored choice, either "auto" or one language code, and it is what languageScreen marks
     * with a check.
     */
    String languageMode = "auto";
    /**
     * The code actually used for lookups. It stays "it" until onCreate resolves it.
     */
    String language = "it";

    /**
     * Keeps the untranslated options as the adapter items, so getItem and the selected value stay
     * canonical Italian keys while both the closed view and the dropdown rows show tr of each
     * item.
     */
    ArrayAdapter<String> canonicalAdapter(String[] options){ return new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options){ @Override public View getView(int p, View c, ViewGroup parent){ View v=super.getView(p,c,parent); if(v instanceof TextView) ((TextView)v).setText(tr(getItem(p))); return v; } @Override public View getDropDownView(int p, View c, ViewGroup parent){ View v=super.getDropDownView(p,c,parent); if(v instanceof TextView) ((TextView)v).setText(tr(getItem(p))); return v; } }; }

    /**
     * The language must be resolved before super.onCreate, because any overridden builder called
     * from there already goes through tr and would otherwise use the default "it".
     */
    @Override public void onCreate(Bundle b){ SharedPreferences p=getSharedPreferences("obvozo_ui",MODE_PRIVATE); languageMode=p.getString("language","auto"); language=resolveLanguage(languageMode); super.onCreate(b); }
    /**
     * An explicit code is returned as is. For "auto" or null, the device locale is used if listed.
     * For example, a "de" locale gives "de", and a "ja" locale falls back to "en".
     */
    String resolveLanguage(String mode){ if(mode!=null&&!mode.equals("auto")) return mode; String s=Locale.getDefault().getLanguage(); return Arrays.asList(LANG_CODES).contains(s)?s:"en"; }
    /**
     * Maps the code to the column order used by add (it, es, en, fr, de, pt). Any unknown code
     * selects column 0, the Italian text.
     */
    int langIndex(){ switch(language){case "es":return 1;case "en":return 2;case "fr":return 3;case "de":return 4;case "pt":return 5;default:return 0;} }
    // Translates exact keys, keys behind a known icon prefix, or profile-type/zone words inside longer text
    String tr(String source){ if(source==null)return""; String[] found=I18N.get(source); if(found!=null)return found[langIndex()]; String[] prefixes={"👁 ","✓ ","‹ ","🌐 "}; for(String p:prefixes) if(source.startsWith(p)){ String[] found2=I18N.get(source.substring(p.length())); if(found2!=null)return p+found2[langIndex()]; } if(!language.equals("it")) for(String[]r:new String[][]{{"Coppia",tr("Coppia")},{"Singola",tr("Singola")},{"Singolo",tr("Singolo")},{"Professionista",tr("Professionista")},{"Locale / Club",tr("Locale / Club")},{"Zona non indicata",tr("Zona non indicata")},{"zona non impostata",tr("zona non impostata")}}) source=source.replace(r[0],r[1]); return source; }

    /**
     * Callers pass Italian keys and these wrappers translate once before delegating. Text that is
     * already translated usually matches no key and passes through unchanged, except for the word
     * replacement done outside Italian. info translates both its title and its body, so a body
     * such as "Coppia · Milano" shows as "Couple · Milano" in English.
     */
    @Override TextView txt(String s,int sp,int c){return super.txt(tr(s),sp,c);} @Override TextView heading(String s){return super.heading(tr(s));} @Override Button btn(String s,boolean primary,View.OnClickListener l){return super.btn(tr(s),primary,l);} @Override TextView chip(String t,boolean a,View.OnClickListener l){return super.chip(tr(t),a,l);} @Override EditText input(String h,String v){return super.input(tr(h),v);} @Override LinearLayout info(String t,String b){return super.info(tr(t),tr(b));} @Override TextView section(String s){return super.section(tr(s));}
    /**
     * Appends the language button after everything the parent welcome screen adds.
     */
    @Override void welcome(){super.welcome(); root.addView(btn("🌐 "+tr("Lingua"),false,v->languageScreen()));}
    /**
     * The "auto" row builds its label from tr, while the native-language names are fixed. The row
     * matching languageMode gets a check prefix and the primary style. Tapping a row saves it
     * under "language" in "obvozo_ui", the same entry onCreate reads, then recreates the activity
     * so every screen is rebuilt in the new language. Back returns to the profile when a token is
     * set and to welcome otherwise.
     */
    void languageScreen(){screen(false);root.addView(heading("Scegli lingua"));Object[][] opts=new Object[][]{{"auto","🌐 "+tr("Automatico")},{"it","🇮🇹 Italiano"},{"es","🇪🇸 Español"},{"en","🇬🇧 English"},{"fr","🇫🇷 Français"},{"de","🇩🇪 Deutsch"},{"pt","🇵🇹 Português"}};for(Object[]o:opts){String code=(String)o[0];root.addView(btn((languageMode.equals(code)?"✓  ":"")+o[1],languageMode.equals(code),v->{languageMode=code;getSharedPreferences("obvozo_ui",MODE_PRIVATE).edit().putString("language",languageMode).apply();language=resolveLanguage(languageMode);recreate();}));}root.addView(btn("‹ "+tr("Indietro"),false,v->{if(token!=null&&!token.isEmpty())me();else welcome();}));}
    /**
     * An empty token shows the translated sign-in prompt and sends nothing. Otherwise it POSTs an
     * empty object. A status outside 200–299 shows "Errore". A success shows "♥ Match!" when the
     * reply has matched=true and the show-interest text otherwise. A reply that fails to parse as
     * JSON also shows "Errore".
     */
    @Override void sendLike(String id,String n){if(token.isEmpty()){Toast.makeText(this,tr("Accedi"),Toast.LENGTH_SHORT).show();return;}request("POST","/likes/"+id,new JSONObject(),true,(s,b)->runOnUiThread(()->{try{Toast.makeText(this,s<200||s>=300?"Errore":new JSONObject(b).optBoolean("matched")?"♥ Match!":"♥ "+tr("Mostra interesse"),Toast.LENGTH_LONG).show();}catch(Exception e){Toast.makeText(this,"Errore",Toast.LENGTH_SHORT).show();}}));}

    /**
     * The avatar is the uppercased first letter of display_name, or "?" when that value is empty
     * (the "Profilo" default applies only when the key is absent). The tonight block appears only
     * for a non-null tonight object, and the bio section only for non-empty text. The reviews
     * button appears only when professional is true. profile_type goes through txt and tr, so
     * "Singolo" becomes "Single man" in English.
     */
    @Override void onlineProfile(String id, JSONObject p, JSONObject tonight){screen(false);TextView back=txt("‹ "+tr("Scopri"),16,GOLD);back.setOnClickListener(v->browse());root.addView(back);String name=p.optString("display_name","Profilo");TextView av=txt(name.isEmpty()?"?":name.substring(0,1).toUpperCase(),32,CREAM);av.setGravity(Gravity.CENTER);av.setBackground(shape(BURG,GOLD,60));LinearLayout.LayoutParams ap=new LinearLayout.LayoutParams(dp(110),dp(110));ap.gravity=Gravity.CENTER_HORIZONTAL;av.setLayoutParams(ap);root.addView(av);TextView h=heading(name+(p.optBoolean("verified",false)?"  ✓":""));h.setGravity(Gravity.CENTER);root.addView(h);TextView sub=txt(p.optString("profile_type","")+" · "+p.optString("city",tr("Zona non indicata")),15,GOLD);sub.setGravity(Gravity.CENTER);root.addView(sub);if(tonight!=null)root.addView(info("🔥 "+tr("Qui stasera"),tonight.optString("place","Zona")+" · "+tonight.optString("looking_for","")));String bio=p.optString("bio","");if(!bio.isEmpty()){root.addView(section("Presentazione"));root.addView(txt(bio,16,CREAM));}root.addView(btn("💬 "+tr("Messaggio"),true,v->startDirect(id,name)));root.addView(txt(tr("La chat non richiede un match."),13,MUTED));root.addView(btn("♥ "+tr("Mostra interesse"),false,v->sendLike(id,name)));root.addView(btn("🔒 "+tr("Richiedi gallery privata"),false,v->requestGallery(id)));root.addView(btn("🔑 "+tr("Inserisci codice gallery"),false,v->galleryCodeScreen(id,name)));root.addView(btn(tr("Apri gallery autorizzata"),false,v->viewRemoteGallery(id,name)));root.addView(btn("★ "+tr("Abbiamo fatto un incontro"),false,v->createEncounter(id,name)));if(p.optBoolean("professional",false))root.addView(btn("★ "+tr("Recensioni Professionista"),false,v->professionalReviews(id,name)));root.addView(btn(tr("Segnala profilo"),false,v->reportScreen(id,name)));root.addView(btn(tr("Blocca profilo"),false,v->blockUser(id,name)));}

    /**
     * Sends the first message to a user instead of an existing thread. Blank or whitespace-only
     * input is ignored. A 402 status opens the paywall. A 2xx reply opens thread.id from the
     * response, and if that field cannot be read it falls back to the conversation list. Any other
     * status shows a toast.
     */
    void startDirect(String userId,String name){screen(false);TextView back=txt("‹ "+tr("Profilo"),16,GOLD);back.setOnClickListener(v->openRemoteProfile(userId));root.addView(back);root.addView(heading(name));root.addView(info(tr("Chat Premium"),tr("Dopo i 90 giorni gratuiti serve Premium per inviare e rispondere ai messaggi.")));EditText msg=input("Scrivi un messaggio...","");root.addView(msg);root.addView(btn("Invia",true,v->{String text=msg.getText().toString().trim();if(text.isEmpty())return;JSONObject b=new JSONObject();try{b.put("body",text);}catch(Exception ignored){}request("POST","/direct/"+userId,b,true,(s,r)->runOnUiThread(()->{if(s==402){premiumChatPaywall();return;}if(s>=200&&s<300){try{directThread(new JSONObject(r).getJSONObject("thread").getString("id"),name,userId);}catch(Exception e){chats();}}else Toast.makeText(this,"Errore",Toast.LENGTH_SHORT).show();}));}));}

    /**
     * Without a token the loading line becomes the sign-in prompt and nothing is requested. On a
     * 200 the status shows a count, such as "3 conversations". Each row shows last_message, or
     * peer_type when last_message is empty. The matches section and loadFunMatches run only after
     * this list is built, so match rows always follow the threads. A non-200 status or bad JSON
     * leaves the loading text in place.
     */
    @Override void chats(){screen(true);root.addView(heading("Conversazioni"));root.addView(txt(tr("La chat non richiede un match."),14,MUTED));TextView status=txt("Caricamento…",14,MUTED);root.addView(status);if(token.isEmpty()){status.setText(tr("Accedi"));return;}request("GET","/direct",null,true,(s,b)->{if(s==200)try{JSONArray a=new JSONArray(b);runOnUiThread(()->{status.setText(a.length()==0?tr("Nessuna conversazione ancora"):a.length()+" "+tr("Conversazioni").toLowerCase());for(int i=0;i<a.length();i++){JSONObject t=a.optJSONObject(i);if(t==null)continue;String threadId=t.optString("id"),peer=t.optString("peer_name","Profilo"),peerId=t.optString("peer_id","");root.addView(row(peer.isEmpty()?"?":peer.substring(0,1).toUpperCase(),peer,t.optString("last_message","").isEmpty()?t.optString("peer_type",""):t.optString("last_message",""),v->directThread(threadId,peer,peerId)));}root.addView(section("Match per divertirsi"));loadFunMatches();});}catch(Exception ignored){}});}
    /**
     * Appends to the current root, so it relies on the chats screen still being shown when the
     * reply arrives. An empty array adds the no-matches line. Tapping a row opens the peer's
     * profile by peer_id.
     */
    void loadFunMatches(){request("GET","/matches",null,true,(s,b)->{if(s==200)try{JSONArray a=new JSONArray(b);runOnUiThread(()->{if(a.length()==0)root.addView(txt("Nessun match ancora",14,MUTED));for(int i=0;i<a.length();i++){JSONObject m=a.optJSONObject(i);if(m!=null){String name=m.optString("peer_name","Profilo"),peerId=m.optString("peer_id","");root.addView(row("♥",name,m.optString("peer_type",""),v->openRemoteProfile(peerId)));}}});}catch(Exception ignored){}});}
    /**
     * Matches have no screen of their own here; they are shown below the conversations by chats.
     */
    @Override void matches(){chats();}

    /**
     * A message is drawn as the user's own when sender_id equals currentUserId. After a 2xx send,
     * the method calls itself, which rebuilds the screen and fetches the thread again, so the new
     * message comes from the server. A 402 on send opens the paywall. Sending uses the thread
     * path, unlike startDirect, which posts to the user path.
     */
    void directThread(String threadId,String peerName,String peerId){screen(false);TextView back=txt("‹ "+tr("Chat"),16,GOLD);back.setOnClickListener(v->chats());root.addView(back);TextView h=heading(peerName);h.setGravity(Gravity.CENTER);root.addView(h);TextView status=txt("Caricamento messaggi…",13,MUTED);root.addView(status);request("GET","/direct/"+threadId+"/messages",null,true,(s,b)->{if(s==200)try{JSONArray a=new JSONArray(b);runOnUiThread(()->{status.setText(a.length()==0?tr("Inizia la conversazione"):"");for(int i=0;i<a.length();i++){JSONObject m=a.optJSONObject(i);if(m!=null)bubble(m.optString("body",""),currentUserId.equals(m.optString("sender_id")));}});}catch(Exception ignored){}});EditText msg=input("Scrivi un messaggio...","");root.addView(msg);root.addView(btn("Invia",true,v->{String text=msg.getText().toString().trim();if(text.isEmpty())return;JSONObject b=new JSONObject();try{b.put("body",text);}catch(Exception ignored){}request("POST","/direct/thread/"+threadId+"/messages",b,true,(s,r)->runOnUiThread(()->{if(s==402){premiumChatPaywall();return;}if(s>=200&&s<300)directThread(threadId,peerName,peerId);else Toast.makeText(this,"Errore",Toast.LENGTH_SHORT).show();}));}));root.addView(btn(tr("Profilo"),false,v->openRemoteProfile(peerId)));}
    /**
     * Reached whenever a send returns 402. Its back button goes to the conversation list, not to
     * the thread.
     */
    void premiumChatPaywall(){screen(false);root.addView(heading("Chat Premium"));root.addView(info("Chat Premium",tr("Dopo i 90 giorni gratuiti serve Premium per inviare e rispondere ai messaggi.")));root.addView(btn("★ "+tr("Premium"),true,v->premiumScreen()));root.addView(btn("‹ "+tr("Indietro"),false,v->chats()));}

    /**
     * Only confirms through a toast. A 2xx shows "Confirm meeting → name" translated, and any
     * other status shows "Errore".
     */
    void createEncounter(String id,String name){request("POST","/encounters/"+id,new JSONObject(),true,(s,b)->runOnUiThread(()->Toast.makeText(this,s>=200&&s<300?tr("Conferma incontro")+" → "+name:"Errore",Toast.LENGTH_LONG).show()));}
    /**
     * Builds one 1–5 rating picker. The label strings are never translated; only the position is
     * sent.
     */
    Spinner starSpinner(){
        Spinner s=new Spinner(this);
        s.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,Arrays.asList("1 ★","2 ★★","3 ★★★","4 ★★★★","5 ★★★★★")));
        // Position 4 is "5 ★★★★★", so each rating starts at the top score.
        s.setSelection(4);
        return s;
    }
    /**
     * Views are appended to root in call order, so the order of calls sets the form layout. The
     * label is translated again by txt.
     */
    void addStarRow(String label,Spinner spinner){root.addView(txt(label,15,CREAM));root.addView(spinner);}
    /**
     * Turns the zero-based position into a score, for example position 2 gives 3. If nothing is
     * selected, Android reports -1 and this returns 0.
     */
    int starValue(Spinner spinner){return spinner.getSelectedItemPosition()+1;}
    /**
     * Adds the summary only when ratings is above 0. Each score is read as a string with "—" as
     * the default, so the server's number format is shown as sent.
     */
    void loadPrivateStars(){request("GET","/me/private-stars",null,true,(s,b)->{if(s==200)try{JSONObject r=new JSONObject(b);runOnUiThread(()->{if(r.optInt("ratings",0)>0)root.addView(info("★ "+tr("Media generale")+" "+r.optString("overall","—"),tr("Coinvolgimento")+" "+r.optString("involvement","—")+" · "+tr("Gioco / Intesa")+" "+r.optString("playfulness","—")+" · "+tr("Simpatia")+" "+r.optString("sympathy","—")+" · "+tr("Rispetto")+" "+r.optString("respect","—")+" · "+tr("Discrezione")+" "+r.optString("discretion","—")));});}catch(Exception ignored){}});}
    /**
     * Unlike the other calls, this request passes false as its fourth argument. When count is 0
     * the status says there are no reviews. Otherwise it combines the rounded stars with the raw
     * value, for example stars 4.4 and count 3 give "★★★★☆  4.4/5 · 3". Empty review_text shows
     * the translated "Review" placeholder. The leave-a-review button appears only when a token is
     * set.
     */
    void professionalReviews(String id,String name){screen(false);TextView back=txt("‹ "+tr("Profilo"),16,GOLD);back.setOnClickListener(v->openRemoteProfile(id));root.addView(back);root.addView(heading(tr("Recensioni Professionista")+" · "+name));TextView status=txt("Caricamento…",14,MUTED);root.addView(status);request("GET","/professionals/"+id+"/reviews",null,false,(s,b)->{if(s==200)try{JSONObject r=new JSONObject(b);JSONArray reviews=r.optJSONArray("reviews");runOnUiThread(()->{int count=r.optInt("count",0);status.setText(count==0?tr("Nessuna recensione"):stars(r.optDouble("stars",0))+"  "+r.optString("stars","—")+"/5 · "+count);if(reviews!=null)for(int i=0;i<reviews.length();i++){JSONObject x=reviews.optJSONObject(i);if(x!=null)root.addView(info(stars(x.optInt("stars",0))+" · "+x.optString("reviewer_name","Profilo"),x.optString("review_text","").isEmpty()?tr("Recensione"):x.optString("review_text","")));}if(token!=null&&!token.isEmpty())root.addView(btn(tr("Lascia una recensione"),true,v->professionalReviewForm(id,name)));});}catch(Exception ignored){}});}
    /**
     * Rounds, then clamps to 0–5, so the filled and empty parts always add up to five characters.
     * For example, 3.6 gives "★★★★☆", 7 gives five filled stars, and -2 gives five empty stars.
     */
    String stars(double value){int n=(int)Math.round(value);String filled="★★★★★".substring(0,Math.max(0,Math.min(5,n)));String empty="☆☆☆☆☆".substring(0,5-Math.max(0,Math.min(5,n)));return filled+empty;}
    /**
     * All five pickers start at 5. The body sends the scores as stars, communication, reliability,
     * discretion and profile_accuracy, plus reviewText. A 2xx returns to the refetched review
     * list, a 403 shows the "Interazione richiesta" toast, and any other status shows "Errore".
     */
    void professionalReviewForm(String id,String name){screen(false);TextView back=txt("‹ "+tr("Recensioni"),16,GOLD);back.setOnClickListener(v->professionalReviews(id,name));root.addView(back);root.addView(heading(tr("Lascia una recensione")+" · "+name));Spinner stars=starSpinner(),communication=starSpinner(),reliability=starSpinner(),discretion=starSpinner(),accuracy=starSpinner();addStarRow(tr("Media generale"),stars);addStarRow(tr("Comunicazione"),communication);addStarRow(tr("Affidabilità"),reliability);addStarRow(tr("Discrezione"),discretion);addStarRow(tr("Corrispondenza al profilo"),accuracy);EditText review=input("Recensione","");review.setSingleLine(false);review.setMinLines(4);review.getLayoutParams().height=dp(110);root.addView(review);root.addView(btn("Pubblica recensione",true,v->{JSONObject b=new JSONObject();try{b.put("stars",starValue(stars));b.put("communication",starValue(communication));b.put("reliability",starValue(reliability));b.put("discretion",starValue(discretion));b.put("profile_accuracy",starValue(accuracy));b.put("reviewText",review.getText().toString());}catch(Exception ignored){}request("POST","/professionals/"+id+"/reviews",b,true,(s,r)->runOnUiThread(()->{if(s>=200&&s<300)professionalReviews(id,name);else Toast.makeText(this,s==403?"Interazione richiesta":"Errore",Toast.LENGTH_LONG).show();}));}));}

    /**
     * An empty city shows the translated "zona non impostata" placeholder. The info body goes
     * through tr, so the type word is translated as well. When currentEmail is empty, "Online" is
     * shown in its place. Labels absent from I18N, such as the Tonight button, are shown as
     * written.
     */
    @Override void me(){screen(true);root.addView(heading("Il tuo profilo"));root.addView(info(displayName,type+" · "+(city.isEmpty()?tr("zona non impostata"):city)));root.addView(btn("Modifica e sincronizza profilo",true,v->editOnlineProfile()));root.addView(btn("🔥 Obvozo Tonight",false,v->tonightSetup()));root.addView(btn("🔒 "+tr("Gallery privata"),false,v->manageHiddenGallery()));root.addView(btn("👫 "+tr("Collega il partner"),false,v->coupleLinkScreen()));root.addView(btn("🔔 "+tr("Notifiche"),false,v->notificationsScreen()));root.addView(btn("★ "+tr("Premium"),false,v->premiumScreen()));root.addView(btn("🌐 "+tr("Lingua"),false,v->languageScreen()));root.addView(btn("🛡 "+tr("Blocchi"),false,v->blocksScreen()));root.addView(info("Account online",currentEmail.isEmpty()?"Online":currentEmail));root.addView(btn(tr("Esci"),false,v->logoutOnline()));}
}
