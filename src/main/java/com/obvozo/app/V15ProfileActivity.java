/*
 * Builds the profile side of the app on top of the inherited media screens: login and
 * registration, profile editing, the own and remote profile screens, the discovery lists and the
 * preferences for the evening. Each screen method clears the shared root layout with screen(),
 * adds its views and sends a request. The request's callback updates shared fields such as token,
 * displayName, city, type and seeks, then changes or rebuilds a screen through runOnUiThread.
 * Public photos flow from pickPublicPhotos through onActivityResult to one uploadPublicPhoto per
 * image, and finishPublicUpload counts the replies down to a single summary toast.
 */
package com.obvozo.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Overrides several inherited screens; its fields hold profile text and upload counters that
 * screens and request callbacks share.
 */
public class V15ProfileActivity extends V14MediaActivity {
  /**
   * The eight "who to meet" choices used by profileSetup and tonightSetup; registration offers
   * these plus two more entries.
   */
  static final String[] SEEK_TYPES=new String[]{
      "Coppia","Singola","Singolo","Gay","Lesbica","Trans","Trav / Crossdresser","Professionista"};
  /**
   * Request code that onActivityResult matches to recognise the photo picker's result; any other
   * code goes to super.
   */
  static final int REQ_PUBLIC_PHOTOS=1515;
  /**
   * Filled from the /me reply and after a successful save; used as the starting text of the editor
   * fields.
   */
  String interestsText="", lookingForText="";
  /**
   * Uploads still waiting for a reply; set to the batch size when photos are picked and lowered by
   * one per finished upload.
   */
  int pendingPublicUploads=0;
  /**
   * Becomes true once any upload in the current batch succeeds; it is reset when a new batch
   * starts.
   */
  boolean publicUploadAnySuccess=false;

  /**
   * reg selects register or login mode. A type chip tap calls authScreen(true) again, so the whole
   * form is rebuilt and typed text is reset to displayName and currentEmail, neither of which
   * changes while typing.
   */
  @Override void authScreen(boolean reg){
    screen(false);
    TextView back=txt("‹ Indietro",16,GOLD); back.setOnClickListener(v->welcome()); root.addView(back);
    root.addView(heading(reg?"Crea account":"Accedi"));
    if(reg){
      root.addView(txt("Scegli il tipo di profilo",14,MUTED));
      LinearLayout r=h();
      // The two entries beyond SEEK_TYPES can be chosen here but never appear as "who to meet"
      // options.
      String[] ts={"Coppia","Singola","Singolo","Gay","Lesbica","Trans","Trav / Crossdresser","Professionista","Locale / Club","Hotel / Resort"};
      for(String t:ts)r.addView(chip(t,type.equals(t),v->{type=t;authScreen(true);}));
      HorizontalScrollView sv=new HorizontalScrollView(this);sv.setHorizontalScrollBarEnabled(false);sv.addView(r);root.addView(sv);
    }
    // In login mode name stays null, so dn falls back to "" when the button is pressed.
    EditText name=reg?input("Nome visualizzato",displayName):null; if(reg)root.addView(name);
    EditText email=input("Email",currentEmail); root.addView(email);
    EditText pwd=input("Password (minimo 6 caratteri)","");pwd.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);root.addView(pwd);
    // The checkbox is created in both modes but is shown, and required, only when registering.
    CheckBox age=new CheckBox(this);age.setText("Confermo di avere almeno 18 anni");age.setTextColor(CREAM);if(reg)root.addView(age);
    TextView status=txt("",13,MUTED);root.addView(status);
    root.addView(btn(reg?"Registrati":"Accedi",true,v->{
      status.setText(reg?"Creazione account…":"Connessione in corso…");
      String em=email.getText().toString().trim(); String pw=pwd.getText().toString(); String dn=name==null?"":name.getText().toString().trim();
      // Rejects an empty trimmed email or a password under 6 characters, e.g. a 5-character
      // password, before any request is sent; the password is not trimmed.
      if(em.isEmpty()||pw.length()<6){status.setText("");Toast.makeText(this,"Inserisci email e password valida",Toast.LENGTH_SHORT).show();return;}
      if(reg&&!age.isChecked()){status.setText("");Toast.makeText(this,"Serve la conferma 18+",Toast.LENGTH_SHORT).show();return;}
      // An empty display name is sent as "Nuovo profilo"; ageAttested can be true because the
      // check above already required the box.
      JSONObject b=new JSONObject();try{b.put("email",em);b.put("password",pw);if(reg){b.put("displayName",dn.isEmpty()?"Nuovo profilo":dn);b.put("profileType",type);b.put("ageAttested",true);}}catch(Exception ignored){}
      // The body is parsed before the status is checked, so a non-JSON error reply lands in the
      // catch and shows the connection error. On success a reply without "token" throws the same
      // way. Token, user id and email go to prefs before saveState. A new non-business account
      // then opens profileSetup(true), and every other case opens me().
      request("POST",reg?"/auth/register":"/auth/login",b,false,(code,resp)->{try{JSONObject r=new JSONObject(resp);if(code<200||code>=300){runOnUiThread(()->{status.setText("");Toast.makeText(this,"Accesso non riuscito",Toast.LENGTH_SHORT).show();});return;}token=r.getString("token");JSONObject u=r.optJSONObject("user");currentUserId=u==null?"":u.optString("id","");currentEmail=u==null?em:u.optString("email",em);JSONObject p=r.optJSONObject("profile");if(p!=null){displayName=p.optString("display_name",displayName);city=p.optString("city",city);type=p.optString("profile_type",type);} prefs.edit().putString("token",token).putString("user_id",currentUserId).putString("email",currentEmail).apply();saveState();runOnUiThread(()->{Toast.makeText(this,reg?"Account creato · completa il profilo":"Accesso effettuato",Toast.LENGTH_LONG).show();if(reg&&!isBusinessType(type))profileSetup(true);else me();});}catch(Exception x){runOnUiThread(()->{status.setText("");Toast.makeText(this,"Errore di connessione",Toast.LENGTH_SHORT).show();});}});
    }));
    // Only fills the fields; the login still runs through the Accedi button.
    if(!reg)root.addView(btn("Entra come Demo 1",false,v->{email.setText("demo1@demo.example"); pwd.setText("DEMO_PASSWORD"); Toast.makeText(this,"Credenziali Demo 1 inserite · premi Accedi",Toast.LENGTH_SHORT).show();}));
  }

  /**
   * onboarding hides the back link and changes the labels. The fields start from the shared
   * values, so callers load them first, as editOnlineProfile does.
   */
  void profileSetup(boolean onboarding){
    screen(false);
    if(!onboarding){TextView b=txt("‹ Profilo",16,GOLD);b.setOnClickListener(v->me());root.addView(b);}    root.addView(heading(onboarding?"Completa il tuo profilo":"Modifica profilo"));
    root.addView(txt("Racconta chi siete, cosa vi piace e soprattutto chi state cercando.",14,MUTED));
    EditText dn=input("Nome del profilo",displayName);EditText cityField=input("Città / zona",city);EditText bio=input("Chi siete / chi sei",bioText);bio.setSingleLine(false);bio.setMinLines(3);bio.getLayoutParams().height=dp(100);EditText likes=input("Cosa vi piace / cosa fate",interestsText);likes.setSingleLine(false);likes.setMinLines(3);likes.getLayoutParams().height=dp(100);EditText looking=input("Cosa cercate",lookingForText);looking.setSingleLine(false);looking.setMinLines(3);looking.getLayoutParams().height=dp(100);
    root.addView(dn);root.addView(cityField);root.addView(bio);root.addView(likes);root.addView(looking);root.addView(section("Chi volete incontrare"));root.addView(txt("Questa scelta controlla anche chi può vedere e contattare il vostro profilo.",13,MUTED));
    // selected is a copy of seeks, so ticking boxes changes nothing shared until a save succeeds.
    // The LinkedHashSet keeps tap order and drops duplicates.
    LinkedHashSet<String> selected=new LinkedHashSet<>(seeks);LinearLayout sc=v();for(String s:SEEK_TYPES){CheckBox c=new CheckBox(this);c.setText(s);c.setTextColor(CREAM);c.setChecked(selected.contains(s));c.setOnCheckedChangeListener((b,v)->{if(v)selected.add(s);else selected.remove(s);});sc.addView(c);}root.addView(sc);
    root.addView(btn("📷 Aggiungi foto pubbliche",false,v->pickPublicPhotos()));
    // An empty selection blocks saving. profileType is sent from the current type because this
    // form has no field for it.
    root.addView(btn(onboarding?"Salva e apri il profilo":"Salva modifiche",true,v->{if(selected.isEmpty()){Toast.makeText(this,"Scegli almeno un tipo di profilo che vuoi incontrare",Toast.LENGTH_LONG).show();return;}JSONObject b=new JSONObject();try{b.put("displayName",dn.getText().toString().trim());b.put("profileType",type);b.put("city",cityField.getText().toString().trim());b.put("bio",bio.getText().toString().trim());b.put("interestsText",likes.getText().toString().trim());b.put("lookingForText",looking.getText().toString().trim());b.put("seeks",new JSONArray(selected));}catch(Exception ignored){}
    // Shared fields are overwritten only on a 2xx reply, from the field contents, then me()
    // reloads from the server. On failure the edits stay on screen.
    request("PATCH","/me/profile",b,true,(code,resp)->runOnUiThread(()->{if(code>=200&&code<300){displayName=dn.getText().toString().trim();city=cityField.getText().toString().trim();bioText=bio.getText().toString().trim();interestsText=likes.getText().toString().trim();lookingForText=looking.getText().toString().trim();seeks.clear();seeks.addAll(selected);saveState();Toast.makeText(this,"Profilo salvato",Toast.LENGTH_SHORT).show();me();}else Toast.makeText(this,"Salvataggio non riuscito",Toast.LENGTH_LONG).show();}));}));
  }

  /**
   * Copies the /me profile into the shared fields, then opens the editor. The status code is not
   * checked, and a failed parse still opens it with the previous values. Missing bio, interests or
   * looking-for text becomes "", while name and city keep their old values.
   */
  @Override void editOnlineProfile(){request("GET","/me",null,true,(code,resp)->{try{JSONObject p=new JSONObject(resp).optJSONObject("profile");if(p!=null){displayName=p.optString("display_name",displayName);city=p.optString("city",city);bioText=p.optString("bio","");interestsText=p.optString("interests_text","");lookingForText=p.optString("looking_for_text","");seeks.clear();JSONArray a=p.optJSONArray("seeks");if(a!=null)for(int i=0;i<a.length();i++)seeks.add(a.optString(i));}runOnUiThread(()->profileSetup(false));}catch(Exception ignored){runOnUiThread(()->profileSetup(false));}});}

  /**
   * The heading and loading text are added first, and the reply later replaces the text and
   * appends the profile rows.
   */
  @Override void me(){screen(true);root.addView(heading("Il tuo profilo"));TextView loading=txt("Caricamento profilo…",14,MUTED);root.addView(loading);
    // Only a 200 reply fills the screen; any other reply, or a body that cannot be read, replaces
    // the loading text with an error. The rows are added when the reply arrives, so they come
    // after the buttons added synchronously below.
    request("GET","/me",null,true,(code,resp)->{ if(code==200)try{JSONObject p=new JSONObject(resp).optJSONObject("profile");if(p!=null){displayName=p.optString("display_name",displayName);city=p.optString("city",city);type=p.optString("profile_type",type);interestsText=p.optString("interests_text","");lookingForText=p.optString("looking_for_text","");seeks.clear();JSONArray a=p.optJSONArray("seeks");if(a!=null)for(int i=0;i<a.length();i++)seeks.add(a.optString(i));String bio=p.optString("bio","");runOnUiThread(()->{loading.setText("");addPublicPhotos(currentUserId);root.addView(info(displayName,type+" · "+(city.isEmpty()?"zona non impostata":city)));if(!bio.isEmpty())root.addView(info("Chi siamo",bio));if(!interestsText.isEmpty())root.addView(info("Cosa ci piace",interestsText));if(!lookingForText.isEmpty())root.addView(info("Cosa cerchiamo",lookingForText));if(!seeks.isEmpty())root.addView(info("Profili che cerchiamo",String.join(" · ",seeks)));});}}catch(Exception ignored){runOnUiThread(()->loading.setText("Profilo non disponibile. Riprova."));} else runOnUiThread(()->loading.setText("Profilo non disponibile. Riprova.")); });
    root.addView(btn("📷 Aggiungi foto pubbliche",true,v->pickPublicPhotos()));
    root.addView(btn("Modifica profilo e preferenze",false,v->editOnlineProfile()));root.addView(btn("🔥 Preferenze per stasera",false,v->tonightSetup()));root.addView(btn("🔒 "+tr("Gallery privata"),false,v->manageHiddenGallery()));
    // Shown only when the type is exactly "Professionista".
    if("Professionista".equals(type))root.addView(btn("💼 "+translateKey("pro_tools"),false,v->professionalTools()));
    // business profiles get the partner screen, everyone else the referral screen
    root.addView(isBusinessType(type)?btn("🤝 "+translateKey("partner"),false,v->partnerScreen()):btn("🎟 "+translateKey("referral"),false,v->referralScreen()));
    // Shows the account email, or "Online" when none is known.
    root.addView(btn("👫 "+tr("Collega il partner"),false,v->coupleLinkScreen()));root.addView(btn("🔔 "+tr("Notifiche"),false,v->notificationsScreen()));root.addView(btn("★ "+tr("Premium"),false,v->premiumScreen()));root.addView(btn("🌐 "+tr("Lingua"),false,v->languageScreen()));root.addView(btn("🛡 "+tr("Blocchi"),false,v->blocksScreen()));root.addView(info("Account online",currentEmail.isEmpty()?"Online":currentEmail));root.addView(btn(tr("Esci"),false,v->logoutOnline()));}

  /**
   * The health check sends no token (auth false), and only a 200 reply counts as online.
   */
  @Override void home(){screen(true);root.addView(heading("Obvozo Tonight 🔥"));root.addView(btn("👤 Apri il mio profilo",false,v->me()));root.addView(txt("Vedi solo profili compatibili con le preferenze reciproche.",14,MUTED));TextView st=txt("Controllo server…",14,MUTED);root.addView(st);request("GET","/health",null,false,(c,r)->runOnUiThread(()->st.setText(c==200?"● Online":"Server non raggiungibile")));root.addView(btn("🔥 Imposta cosa cerchi stasera",true,v->tonightSetup()));root.addView(section("Compatibili qui stasera"));TextView box=txt("Caricamento…",14,MUTED);root.addView(box);
    // The count covers the whole reply but at most 12 rows are added, e.g. 20 matches shows
    // "Profili compatibili: 20" with 12 rows. On a non-200 reply the box keeps "Caricamento…".
    // Rows are added when the reply arrives, after the two buttons below.
    request("GET","/discover/tonight/compatible",null,true,(c,r)->{ if(c==200)try{JSONArray a=new JSONArray(r);runOnUiThread(()->{box.setText(a.length()==0?"Nessun profilo compatibile attivo":"Profili compatibili: "+a.length());for(int i=0;i<Math.min(12,a.length());i++){JSONObject o=a.optJSONObject(i);if(o!=null){String id=o.optString("user_id");root.addView(row("🔥",o.optString("display_name","Profilo"),o.optString("place","Zona")+" · "+o.optString("profile_type",""),v->openRemoteProfile(id)));}}});}catch(Exception ignored){} });root.addView(btn("Scopri profili compatibili",false,v->browse()));root.addView(btn("Eventi & Locali",false,v->events()));}

  @Override void browse(){screen(true);root.addView(heading("Scopri"));root.addView(txt("Sono mostrati solo i profili che vi cercano e che voi state cercando.",14,MUTED));TextView box=txt("Caricamento…",14,MUTED);root.addView(box);
    // Unlike home, every returned profile gets a row. The badge is the name's first letter in
    // upper case. "?" appears only for a display_name that is present but empty, because a missing
    // one becomes "Profilo".
    request("GET","/discover/compatible",null,true,(code,resp)->{ if(code!=200){runOnUiThread(()->box.setText("Impossibile caricare i profili compatibili"));return;} try{JSONArray a=new JSONArray(resp);runOnUiThread(()->{box.setText(a.length()==0?"Nessun profilo compatibile al momento":a.length()+" profili compatibili");for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o==null)continue;String id=o.optString("user_id");String n=o.optString("display_name","Profilo");String l=o.optString("profile_type","")+" · "+o.optString("city","zona non indicata");String ini=n.isEmpty()?"?":n.substring(0,1).toUpperCase();root.addView(row(ini,n,l,v->openRemoteProfile(id)));}});}catch(Exception ignored){} });}

  /**
   * A 403 reply means the server judged the pair incompatible, and other failures get a generic
   * message. getJSONObject makes a reply without "profile" throw, and that error is dropped
   * without a message.
   */
  @Override void openRemoteProfile(String id){request("GET","/profiles/"+id+"/compatible",null,true,(code,resp)->{ if(code!=200){runOnUiThread(()->Toast.makeText(this,code==403?"Questo profilo non è compatibile con le vostre preferenze":"Profilo non disponibile",Toast.LENGTH_LONG).show());return;} try{JSONObject b=new JSONObject(resp);JSONObject p=b.getJSONObject("profile");JSONObject t=b.optJSONObject("tonight");runOnUiThread(()->onlineProfile(id,p,t));}catch(Exception ignored){} });}

  /**
   * The back link always returns to browse, even when the profile was opened from home. A true
   * "verified" adds a check mark, and each action button passes the id and name on to the
   * inherited screens.
   */
  @Override void onlineProfile(String id,JSONObject p,JSONObject tonight){screen(false);TextView b=txt("‹ "+tr("Scopri"),16,GOLD);b.setOnClickListener(v->browse());root.addView(b);String name=p.optString("display_name","Profilo");root.addView(heading(name+(p.optBoolean("verified",false)?"  ✓":"")));TextView sub=txt(p.optString("profile_type","")+" · "+p.optString("city","Zona non indicata"),15,GOLD);sub.setGravity(Gravity.CENTER);root.addView(sub);addPublicPhotos(id);String bio=p.optString("bio","");if(!bio.isEmpty())root.addView(info("Chi siamo",bio));String likes=p.optString("interests_text","");if(!likes.isEmpty())root.addView(info("Cosa ci piace",likes));String looking=p.optString("looking_for_text","");if(!looking.isEmpty())root.addView(info("Cosa cerchiamo",looking));JSONArray sk=p.optJSONArray("seeks");if(sk!=null&&sk.length()>0){ArrayList<String> items=new ArrayList<>();for(int i=0;i<sk.length();i++)items.add(sk.optString(i));root.addView(info("Profili cercati",String.join(" · ",items)));}if(tonight!=null)root.addView(info("🔥 "+tr("Qui stasera"),tonight.optString("place","Zona")+" · "+tonight.optString("looking_for","")));root.addView(btn("💬 "+tr("Messaggio"),true,v->startDirect(id,name)));root.addView(btn("♥ "+tr("Mostra interesse"),false,v->sendLike(id,name)));root.addView(btn("🔒 "+tr("Richiedi gallery privata"),false,v->requestGallery(id)));root.addView(btn("🔑 "+tr("Inserisci codice gallery"),false,v->galleryCodeScreen(id,name)));root.addView(btn(tr("Apri gallery autorizzata"),false,v->viewRemoteGallery(id,name)));root.addView(btn(tr("Segnala profilo"),false,v->reportScreen(id,name)));root.addView(btn(tr("Blocca profilo"),false,v->blockUser(id,name)));}

  /**
   * sel starts empty, unlike profileSetup. The choice is encoded as "types:" plus a pipe-joined
   * list, e.g. Coppia and Gay give "types:Coppia|Gay", with hours fixed at 8. The second button
   * sends lookingFor "profile", uses city or "Zona" when the place is empty, and leaves
   * tonightActive unchanged. The disable button appears only while tonightActive is true.
   */
  @Override void tonightSetup(){screen(false);TextView b=txt("‹ Profilo",16,GOLD);b.setOnClickListener(v->me());root.addView(b);root.addView(heading("Preferenze per stasera 🔥"));EditText place=input("Dove siete stasera",city);root.addView(place);root.addView(txt("Per questa sera puoi scegliere persone diverse dalle preferenze normali. Vale solo temporaneamente.",13,MUTED));LinkedHashSet<String> sel=new LinkedHashSet<>();LinearLayout types=v();for(String s:SEEK_TYPES){CheckBox c=new CheckBox(this);c.setText(s);c.setTextColor(CREAM);c.setOnCheckedChangeListener((x,v)->{if(v)sel.add(s);else sel.remove(s);});types.addView(c);}root.addView(types);root.addView(btn("Attiva per questa sera",true,v->{if(place.getText().toString().trim().isEmpty()||sel.isEmpty()){Toast.makeText(this,"Indica il luogo e almeno un tipo di profilo",Toast.LENGTH_LONG).show();return;}JSONObject body=new JSONObject();try{body.put("place",place.getText().toString().trim());body.put("areaLabel",city.isEmpty()?"Zona approssimativa":city);body.put("lookingFor","types:"+String.join("|",sel));body.put("hours",8);}catch(Exception ignored){}request("POST","/tonight",body,true,(code,resp)->runOnUiThread(()->{if(code>=200&&code<300){tonightActive=true;tonightPlace=place.getText().toString().trim();tonightLookingFor=String.join(", ",sel);Toast.makeText(this,"Preferenze della serata attive",Toast.LENGTH_SHORT).show();home();}else Toast.makeText(this,"Impossibile attivare",Toast.LENGTH_SHORT).show();}));}));root.addView(btn("Usa solo le preferenze normali",false,v->{JSONObject body=new JSONObject();try{body.put("place",place.getText().toString().trim().isEmpty()?(city.isEmpty()?"Zona":city):place.getText().toString().trim());body.put("areaLabel",city);body.put("lookingFor","profile");body.put("hours",8);}catch(Exception ignored){}request("POST","/tonight",body,true,(code,resp)->runOnUiThread(()->{if(code>=200&&code<300){Toast.makeText(this,"Per stasera userai le preferenze normali",Toast.LENGTH_SHORT).show();home();}else Toast.makeText(this,"Impossibile attivare",Toast.LENGTH_SHORT).show();}));}));if(tonightActive)root.addView(btn("Disattiva presenza stasera",false,v->request("DELETE","/tonight",null,true,(code,resp)->runOnUiThread(()->{if(code>=200&&code<300){tonightActive=false;Toast.makeText(this,"Presenza disattivata",Toast.LENGTH_SHORT).show();me();}else Toast.makeText(this,"Operazione non riuscita",Toast.LENGTH_SHORT).show();}))));}

  /**
   * Opens the document picker for images with multiple selection allowed; the result comes back to
   * onActivityResult under REQ_PUBLIC_PHOTOS.
   */
  void pickPublicPhotos(){Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("image/*");i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true);startActivityForResult(i,REQ_PUBLIC_PHOTOS);}
  // at most 5 picked photos are uploaded
  @Override protected void onActivityResult(int req,int res,Intent data){if(req!=REQ_PUBLIC_PHOTOS){super.onActivityResult(req,res,data);return;}if(res!=RESULT_OK||data==null)return;ArrayList<Uri> uris=new ArrayList<>();if(data.getClipData()!=null)for(int i=0;i<data.getClipData().getItemCount()&&uris.size()<5;i++)uris.add(data.getClipData().getItemAt(i).getUri());else if(data.getData()!=null)uris.add(data.getData());if(uris.isEmpty())return;pendingPublicUploads=uris.size();publicUploadAnySuccess=false;Toast.makeText(this,uris.size()==1?"Caricamento foto…":"Caricamento "+uris.size()+" foto…",Toast.LENGTH_SHORT).show();for(Uri u:uris)uploadPublicPhoto(u);}
  /**
   * Callers post this to the UI thread. Math.max keeps the counter from going below zero on extra
   * calls. Example: three photos where the first fails and two succeed leave the counter at 0
   * after the third reply, then show "Foto caricate" and reload me(). If all fail, nothing
   * reloads.
   */
  void finishPublicUpload(boolean ok){if(ok)publicUploadAnySuccess=true;pendingPublicUploads=Math.max(0,pendingPublicUploads-1);if(pendingPublicUploads==0){Toast.makeText(this,publicUploadAnySuccess?"Foto caricate":"Foto non caricate",Toast.LENGTH_SHORT).show();if(publicUploadAnySuccess)me();}}
  /**
   * Compression runs on the net executor, and any failure there counts as a failed upload. Every
   * image is sent as image/jpeg with private false. Replies may arrive in any order, and the
   * counter does not depend on it.
   */
  void uploadPublicPhoto(Uri uri){net.execute(()->{try{String data=compressToBase64(uri);JSONObject b=new JSONObject();b.put("mime","image/jpeg");b.put("data",data);b.put("private",false);request("POST","/gallery/items",b,true,(code,resp)->runOnUiThread(()->finishPublicUpload(code>=200&&code<300)));}catch(Exception ignored){runOnUiThread(()->finishPublicUpload(false));}});}

  /**
   * Returns early for a null or empty id, e.g. me() after a login reply without a user object. The
   * gallery is fetched without a token. Up to 5 photos are shown, the first 280dp tall and the
   * rest 210dp. Entries that fail to decode are skipped, and a non-200 reply adds nothing. Images
   * are appended to root when the reply arrives.
   */
  void addPublicPhotos(String userId){if(userId==null||userId.isEmpty())return;request("GET","/gallery/"+userId+"/public",null,false,(code,resp)->{if(code!=200)return;try{JSONArray a=new JSONArray(resp);runOnUiThread(()->{for(int i=0;i<Math.min(5,a.length());i++){JSONObject ph=a.optJSONObject(i);if(ph==null)continue;try{byte[] bytes=Base64.decode(ph.optString("data",""),Base64.DEFAULT);Bitmap bmp=BitmapFactory.decodeByteArray(bytes,0,bytes.length);if(bmp!=null){ImageView img=new ImageView(this);img.setImageBitmap(bmp);img.setScaleType(ImageView.ScaleType.CENTER_CROP);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,dp(i==0?280:210));p.setMargins(0,dp(6),0,dp(6));img.setLayoutParams(p);root.addView(img);}}catch(Exception ignored){}}});}catch(Exception ignored){}});}
}
