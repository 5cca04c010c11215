/*
 * Builds the app's Home area and the profile screens, both the user's own and other users', on top
 * of inherited screen, request and widget helpers. onCreate restores a Home zone from the
 * "obvozo_home" preferences. home() then fetches /me, refreshes the cached profile fields and
 * fills any empty Home field from the profile, and renderHome lays out sections that each load
 * their own Last Minute or tonight data. me() fetches /me the same way, renders the editable self
 * profile, and adds a Last Minute badge only while that screen is still current. onlineProfile
 * fetches another user's Last Minute before renderRemoteClean reuses the same header and photo
 * builders in read-only mode.
 */
package com.obvozo.app;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class V18CleanHomeActivity extends V171RecoveryActivity {
  /**
   * province caches the profile's province. The three home fields hold the zone the Home screen
   * uses, which can differ from the profile zone so a user can look at another area without
   * changing the profile.
   */
  String province = "", homeCountry = "", homeProvince = "", homeCity = "";

  @Override public void onCreate(Bundle b) {
    super.onCreate(b);
    // These values are the ones saved by homeAreaScreen. An empty string means no override, and
    // home() later fills it from the profile.
    SharedPreferences p = getSharedPreferences("obvozo_home", MODE_PRIVATE);
    homeCountry = p.getString("country", "");
    homeProvince = p.getString("province", "");
    homeCity = p.getString("city", "");
  }

  /**
   * Joins the non-blank trimmed parts in country, province, city order with " · ". For example
   * ("Italia", " ", "Roma") gives "Italia · Roma", and all null or blank gives the "zona non
   * impostata" placeholder.
   */
  String fullLocation(String c, String pr, String ci) {
    List<String> parts = new ArrayList<>();
    if (c != null && !c.trim().isEmpty()) parts.add(c.trim());
    if (pr != null && !pr.trim().isEmpty()) parts.add(pr.trim());
    if (ci != null && !ci.trim().isEmpty()) parts.add(ci.trim());
    return parts.isEmpty() ? "zona non impostata" : String.join(" · ", parts);
  }

  /**
   * Same joining rule as fullLocation, but with city first, then country, and its own placeholder
   * when both are blank.
   */
  String profileLocation(String ci, String co) {
    List<String> parts = new ArrayList<>();
    if (ci != null && !ci.trim().isEmpty()) parts.add(ci.trim());
    if (co != null && !co.trim().isEmpty()) parts.add(co.trim());
    return parts.isEmpty() ? "Località non indicata" : String.join(" · ", parts);
  }

  @Override void home(){
    screen(true);
    TextView loading = txt("Caricamento Home…", 14, MUTED);
    root.addView(loading);
    // A 401 goes to recoverSession, and any other non-200 leaves a retry button that reruns
    // home(). A body without a profile object is handled like an expired session.
    request("GET","/me",null,true,(status,bodyText)->{
      if(status==401){runOnUiThread(()->recoverSession("La sessione è scaduta. Accedi di nuovo."));return;}
      if(status!=200){runOnUiThread(()->{loading.setText("Home non disponibile");root.addView(btn("Riprova",true,v->home()));});return;}
      try{JSONObject p=new JSONObject(bodyText).optJSONObject("profile");if(p==null){runOnUiThread(()->recoverSession("Accedi di nuovo per continuare."));return;}
        // optString with the current value as fallback keeps the cached field when the key is
        // absent from the response.
        displayName=p.optString("display_name",displayName);type=p.optString("profile_type",type);
        country=p.optString("country",country);province=p.optString("province",province);city=p.optString("city",city);
        // Only empty home fields are filled from the profile, so a zone saved by homeAreaScreen
        // survives each reload. For example, a saved province "Milano" with an empty city keeps
        // Milano and takes the profile's city.
        if(homeCountry.isEmpty()) homeCountry=country; if(homeProvince.isEmpty()) homeProvince=province; if(homeCity.isEmpty()) homeCity=city;
        runOnUiThread(this::renderHome);
      }catch(Exception e){runOnUiThread(()->loading.setText("Home non disponibile"));}
    });
  }

  void renderHome(){
    screen(true);
    // The heading prefers province, then city, then country. When all three are empty, no suffix
    // is added.
    String areaName = !homeProvince.isEmpty() ? homeProvince : (!homeCity.isEmpty() ? homeCity : homeCountry);
    root.addView(heading("Home" + (areaName.isEmpty()?"":" · "+areaName)));
    root.addView(txt("Cosa succede nella zona che hai scelto, senza mostrare la posizione precisa.", 14, MUTED));
    root.addView(btn("📍 "+fullLocation(homeCountry,homeProvince,homeCity), false, v->homeAreaScreen()));
    root.addView(section("⚡ Last Minute"));
    // Each container is handed to a loader that fills it from its own request, so the sections can
    // finish in any order.
    LinearLayout myLm = v(); root.addView(myLm);
    LinearLayout nearby = v(); root.addView(nearby);
    loadMyLastMinute(myLm); loadLocalLastMinutes(nearby);
    root.addView(section("🔥 Stasera"));
    LinearLayout tonight = v(); root.addView(tonight); loadTonightHome(tonight);
    root.addView(btn("🔎 Scopri profili",false,v->browse()));
    root.addView(btn("🎟 Eventi & Locali",false,v->events()));
  }

  void homeAreaScreen(){
    screen(false);
    TextView back=txt("‹ Home",16,GOLD); back.setOnClickListener(v->home()); root.addView(back);
    root.addView(heading("Zona Home")); root.addView(txt("Puoi cambiare zona anche solo per un viaggio. Il tuo profilo non viene modificato.",14,MUTED));
    EditText co=input("Paese",homeCountry), pr=input("Provincia / regione",homeProvince), ci=input("Città",homeCity);
    root.addView(co); root.addView(pr); root.addView(ci);
    root.addView(btn("Mostra questa zona",true,v->{
      // The typed zone is stored and then home() reloads. Non-empty fields are not overwritten by
      // the profile values there, but any field left blank is refilled from the profile.
      homeCountry=co.getText().toString().trim(); homeProvince=pr.getText().toString().trim(); homeCity=ci.getText().toString().trim();
      getSharedPreferences("obvozo_home",MODE_PRIVATE).edit().putString("country",homeCountry).putString("province",homeProvince).putString("city",homeCity).apply();
      home();
    }));
    // Clearing the preferences as well as copying the profile zone means later onCreate and home()
    // calls fill the fields from the profile again.
    root.addView(btn("Usa la zona del mio profilo",false,v->{homeCountry=country; homeProvince=province; homeCity=city; getSharedPreferences("obvozo_home",MODE_PRIVATE).edit().clear().apply(); home();}));
  }

  void loadMyLastMinute(LinearLayout box){
    box.addView(txt("Controllo il tuo Last Minute…",13,MUTED));
    // A non-200 status, a missing last_minute object or a parse error shows only the create
    // button. An existing entry gets a tappable summary plus edit and disable buttons, and both
    // the summary and the edit button open the editor with that object.
    request("GET","/last-minute/me",null,true,(s,b)->{try{JSONObject lm=s==200?new JSONObject(b).optJSONObject("last_minute"):null;runOnUiThread(()->{box.removeAllViews(); if(lm==null){box.addView(btn("⚡ Crea Last Minute",true,v->lastMinuteEditor(null)));}else{LinearLayout item=info("⚡ Il tuo Last Minute è attivo",lmSummary(lm));item.setOnClickListener(v->lastMinuteEditor(lm));box.addView(item);box.addView(btn("Modifica Last Minute",false,v->lastMinuteEditor(lm)));box.addView(btn("Disattiva",false,v->deleteLastMinute()));}});}catch(Exception e){runOnUiThread(()->{box.removeAllViews();box.addView(btn("⚡ Crea Last Minute",true,v->lastMinuteEditor(null)));});}}); }

  /**
   * The zone values go through enc before being put in the query string. At most the first 10
   * results are shown, null entries are skipped, and each row opens that result's user_id. If
   * parsing fails, the status line stays as it was.
   */
  void loadLocalLastMinutes(LinearLayout box){TextView status=txt("Cerco Last Minute compatibili…",13,MUTED);box.addView(status);request("GET","/discover/last-minute/compatible?country="+enc(homeCountry)+"&province="+enc(homeProvince)+"&city="+enc(homeCity),null,true,(s,b)->{if(s!=200){runOnUiThread(()->status.setText("Last Minute non disponibili"));return;}try{JSONArray arr=new JSONArray(b);runOnUiThread(()->{box.removeAllViews();if(arr.length()==0){box.addView(txt("Nessun Last Minute compatibile in questa zona.",13,MUTED));return;}for(int i=0;i<Math.min(10,arr.length());i++){JSONObject x=arr.optJSONObject(i);if(x==null)continue;String id=x.optString("user_id"); box.addView(row("⚡",x.optString("display_name","Profilo"),lmSummary(x),v->openRemoteProfile(id)));}});}catch(Exception e){} }); }

  /**
   * Results are filtered on the client against the Home zone. A result passes when the home value
   * is empty, the result value is empty, or the result value contains the home value ignoring
   * case. For example, home city "roma" accepts "Roma Nord" and rejects "Milano". Up to 6 passing
   * rows are shown, and the empty message appears only when none passed.
   */
  void loadTonightHome(LinearLayout box){TextView status=txt("Controllo chi è attivo…",13,MUTED);box.addView(status);request("GET","/discover/tonight/compatible",null,true,(s,b)->{if(s!=200){runOnUiThread(()->status.setText("Nessun aggiornamento disponibile"));return;}try{JSONArray arr=new JSONArray(b);runOnUiThread(()->{box.removeAllViews();int shown=0;for(int i=0;i<arr.length()&&shown<6;i++){JSONObject x=arr.optJSONObject(i);if(x==null)continue;String cc=x.optString("country",""),cit=x.optString("city","");boolean ok=(homeCountry.isEmpty()||cc.isEmpty()||cc.toLowerCase().contains(homeCountry.toLowerCase()))&&(homeCity.isEmpty()||cit.isEmpty()||cit.toLowerCase().contains(homeCity.toLowerCase())); if(!ok)continue;String id=x.optString("user_id");box.addView(row("🔥",x.optString("display_name","Profilo"),x.optString("place","Zona")+" · "+x.optString("profile_type",""),v->openRemoteProfile(id)));shown++;}if(shown==0)box.addView(txt("Nessun profilo compatibile attivo stasera in questa zona.",13,MUTED));});}catch(Exception e){} }); }

  /**
   * Produces "zone · looking for", with the message on a second line when it is non-empty.
   * looking_for falls back to "Profili compatibili".
   */
  String lmSummary(JSONObject lm){String zone=fullLocation(lm.optString("country",""),lm.optString("province",""),lm.optString("city","")); String look=lm.optString("looking_for","Profili compatibili"); String msg=lm.optString("message",""); return zone+" · "+look+(msg.isEmpty()?"":"\n"+msg);}

  /**
   * For a new entry (lm null), each zone field uses the Home value, or the profile value when the
   * Home value is empty. For an existing entry, the stored values are used, with the Home zone as
   * fallback. The spinner starts at index 2 (3 hours), and its position indexes nums, so vals and
   * nums must keep the same length and order. Publishing and updating both POST /last-minute, and
   * home() reloads on 2xx.
   */
  void lastMinuteEditor(JSONObject lm){screen(false);TextView back=txt("‹ Home",16,GOLD);back.setOnClickListener(v->home());root.addView(back);root.addView(heading("⚡ Last Minute"));root.addView(txt("Per organizzarsi nelle prossime ore. Nessuna posizione precisa e sparisce automaticamente.",14,MUTED));String co=lm==null?(homeCountry.isEmpty()?country:homeCountry):lm.optString("country",homeCountry),pr=lm==null?(homeProvince.isEmpty()?province:homeProvince):lm.optString("province",homeProvince),ci=lm==null?(homeCity.isEmpty()?city:homeCity):lm.optString("city",homeCity);EditText c=input("Paese",co),p=input("Provincia / regione",pr),ci2=input("Città / zona",ci),look=input("Cosa cercate",lm==null?lookingForText:lm.optString("looking_for",lookingForText)),msg=input("Messaggio breve",lm==null?"":lm.optString("message",""));msg.setSingleLine(false);msg.setMinLines(3);root.addView(c);root.addView(p);root.addView(ci2);root.addView(look);root.addView(msg);Spinner hours=new Spinner(this);String[] vals={"1 ora","2 ore","3 ore","4 ore","6 ore"};ArrayAdapter<String> ad=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,vals);ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);hours.setAdapter(ad);hours.setSelection(2);root.addView(hours);root.addView(btn(lm==null?"Pubblica Last Minute":"Aggiorna Last Minute",true,v->{int[] nums={1,2,3,4,6};JSONObject body=new JSONObject();try{body.put("country",c.getText().toString().trim());body.put("province",p.getText().toString().trim());body.put("city",ci2.getText().toString().trim());body.put("lookingFor",look.getText().toString().trim());body.put("message",msg.getText().toString().trim());body.put("hours",nums[hours.getSelectedItemPosition()]);}catch(Exception ignored){}request("POST","/last-minute",body,true,(code,out)->runOnUiThread(()->{if(code>=200&&code<300){Toast.makeText(this,"Last Minute pubblicato",Toast.LENGTH_SHORT).show();home();}else Toast.makeText(this,"Last Minute non pubblicato",Toast.LENGTH_LONG).show();}));}));}

  /**
   * home() is reloaded whatever the status, so the Last Minute section is fetched again from the
   * server.
   */
  void deleteLastMinute(){request("DELETE","/last-minute",null,true,(s,b)->runOnUiThread(()->{Toast.makeText(this,s>=200&&s<300?"Last Minute disattivato":"Operazione non riuscita",Toast.LENGTH_SHORT).show();home();}));}

  @Override void me(){
    screen(true);
    TextView loading=txt("Caricamento profilo…",14,MUTED);
    root.addView(loading);
    request("GET","/me",null,true,(status,body)->{
      if(status==401){runOnUiThread(()->recoverSession("La sessione è scaduta. Accedi di nuovo."));return;}
      // Same status handling as home(), except that non-200 responses and parse errors go to
      // showProfileLoadError, which receives -1 for a parse failure.
      if(status!=200){runOnUiThread(()->showProfileLoadError(loading,status));return;}
      try{
        JSONObject p=new JSONObject(body).optJSONObject("profile");
        if(p==null){runOnUiThread(()->recoverSession("Accedi di nuovo per continuare."));return;}
        displayName=p.optString("display_name",displayName);
        type=p.optString("profile_type",type);
        country=p.optString("country",country);
        province=p.optString("province",province);
        city=p.optString("city",city);
        interestsText=p.optString("interests_text","");
        lookingForText=p.optString("looking_for_text","");
        // seeks is cleared before it is refilled, so items no longer in the response do not
        // remain. A missing array leaves it empty.
        seeks.clear();
        JSONArray seekItems=p.optJSONArray("seeks");
        if(seekItems!=null)for(int i=0;i<seekItems.length();i++)seeks.add(seekItems.optString(i));
        runOnUiThread(()->{
          // renderCleanSelf gets a null Last Minute here, so the badge can only come from the
          // follow-up request below.
          renderCleanSelf(p,null);
          // current captures the root layout at render time. The badge is added only if root still
          // refers to that same layout when the reply arrives, so a late reply is not added to a
          // layout that has replaced it.
          LinearLayout current=root;
          request("GET","/last-minute/me",null,true,(lmStatus,lmBody)->{try{JSONObject lm=lmStatus==200?new JSONObject(lmBody).optJSONObject("last_minute"):null;if(lm!=null)runOnUiThread(()->{if(root==current)addLastMinuteBadge(lm,true,currentUserId,displayName);});}catch(Exception ignored){}});
        });
      }catch(Exception e){runOnUiThread(()->showProfileLoadError(loading,-1));}
    });
  }

  /**
   * Builds the self profile in a fixed order: header, nearby control, four public photos, optional
   * badge, private gallery entry, three editable text cards, then the settings drawer.
   */
  void renderCleanSelf(JSONObject p,JSONObject lm){
    screen(true);
    // The header uses the cached fields that me() just updated, while the cards below read their
    // text straight from p.
    addCleanHeader(currentUserId,displayName,type,profileLocation(city,country),true);
    addProfileNearbyControl();
    addFourPublicPhotos(currentUserId,true);
    if(lm!=null)addLastMinuteBadge(lm,true,currentUserId,displayName);
    root.addView(section("🔒 Gallery privata"));
    root.addView(btn("Apri Gallery privata",false,v->manageHiddenGallery()));
    addEditableCard("Descrizione",p.optString("bio",""),"bio");
    addEditableCard("Interessi",p.optString("interests_text",""),"interestsText");
    addEditableCard("Cosa cerchiamo",p.optString("looking_for_text",""),"lookingForText");
    addSettingsDrawer();
  }

  /**
   * Copertina full-width con l'avatar rotondo sovrapposto in basso a sinistra;
   * nome, località e stelle seguono sotto la testata.
   */
  void addCleanHeader(String userId,String name,String profileType,String loc,boolean editable){
    FrameLayout header=new FrameLayout(this);
    LinearLayout.LayoutParams headerParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(285));
    headerParams.setMargins(0,0,0,dp(4));header.setLayoutParams(headerParams);
    ImageView cover=new ImageView(this);cover.setScaleType(ImageView.ScaleType.CENTER_CROP);cover.setBackground(shape(BURG,GOLD,18));
    FrameLayout.LayoutParams coverParams=new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(215));
    // Cover and avatar use different request codes (REQ_COVER and REQ_AVATAR) in pickProfileMedia. Each image
    // view and its fallback share the same code.
    cover.setLayoutParams(coverParams);if(editable)cover.setOnClickListener(v->pickProfileMedia("cover",REQ_COVER));header.addView(cover);
    TextView coverEmpty=txt(editable?"Tocca qui per la copertina":"",14,CREAM);coverEmpty.setGravity(Gravity.CENTER);coverEmpty.setBackground(shape(BURG,GOLD,18));
    coverEmpty.setLayoutParams(coverParams);if(editable)coverEmpty.setOnClickListener(v->pickProfileMedia("cover",REQ_COVER));header.addView(coverEmpty);
    ImageView avatar=new ImageView(this);avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);avatar.setBackground(shape(BURG,GOLD,60));
    FrameLayout.LayoutParams avatarParams=new FrameLayout.LayoutParams(dp(108),dp(108));
    // With a 160dp top margin and a 108dp height, the avatar ends at 268dp. That overlaps the
    // 215dp cover by 53dp and still fits inside the 285dp header.
    avatarParams.leftMargin=dp(18);avatarParams.topMargin=dp(160);avatar.setLayoutParams(avatarParams);
    if(editable)avatar.setOnClickListener(v->pickProfileMedia("avatar",REQ_AVATAR));header.addView(avatar);
    // The fallback shows the first letter of the name upper-cased, or "?" when the name is null or
    // empty. Each image view and its fallback sit in the same frame with the same params, and
    // loadHeaderMedia receives both.
    TextView avatarFallback=txt(name!=null&&!name.isEmpty()?name.substring(0,1).toUpperCase():"?",34,CREAM);
    avatarFallback.setGravity(Gravity.CENTER);avatarFallback.setBackground(shape(BURG,GOLD,60));avatarFallback.setLayoutParams(avatarParams);
    if(editable)avatarFallback.setOnClickListener(v->pickProfileMedia("avatar",REQ_AVATAR));header.addView(avatarFallback);
    root.addView(header);

    TextView nameView=heading(name!=null&&!name.isEmpty()?name:"Nuovo profilo");
    nameView.setGravity(Gravity.LEFT);nameView.setSingleLine(false);nameView.setMaxLines(2);nameView.setEllipsize(null);
    // Names longer than 16 characters get 25sp instead of 31sp, and the view allows up to two
    // lines without ellipsis.
    nameView.setTextSize(name!=null&&name.length()>16?25:31);nameView.setPadding(dp(18),dp(7),dp(18),0);root.addView(nameView);
    TextView location=txt(loc.isEmpty()?"Località non indicata":loc,14,GOLD);location.setGravity(Gravity.LEFT);location.setPadding(dp(18),0,dp(18),0);root.addView(location);
    TextView stars=txt("☆☆☆☆☆ · Nessuna recensione",15,GOLD);stars.setGravity(Gravity.LEFT);stars.setPadding(dp(18),dp(4),dp(18),dp(6));root.addView(stars);
    loadHeaderMedia(userId,cover,coverEmpty,avatar,avatarFallback);loadAnonymousStars(userId,stars);
  }

  void addEditableCard(String label,String value,String field){
    // Blank or null values show a prompt on the card, but the editor still receives the original
    // value.
    LinearLayout card=info(label,value==null||value.trim().isEmpty()?"Tocca per aggiungere":value);
    card.setOnClickListener(v->editProfileField(label,value,field)); root.addView(card);
  }

  void editProfileField(String label,String value,String field){
    screen(false);TextView back=txt("‹ Profilo",16,GOLD);back.setOnClickListener(v->me());root.addView(back);root.addView(heading(label));
    EditText input=input(label,value==null?"":value);input.setSingleLine(false);input.setMinLines(5);root.addView(input);
    // The PATCH body holds only the key named by field, for example {"bio": text}. On 2xx, me()
    // reloads so the card shows the saved text.
    root.addView(btn("Salva",true,v->{JSONObject body=new JSONObject();try{body.put(field,input.getText().toString().trim());}catch(Exception ignored){}request("PATCH","/me/profile",body,true,(code,out)->runOnUiThread(()->{
      if(code>=200&&code<300){Toast.makeText(this,"Salvato",Toast.LENGTH_SHORT).show();me();}else Toast.makeText(this,"Salvataggio non riuscito",Toast.LENGTH_LONG).show();}));}));
  }

  void addFourPublicPhotos(String userId,boolean manage){
    root.addView(section("Galleria"));
    if(manage)root.addView(txt("4 foto visibili direttamente nel profilo · tocca un riquadro per aggiungerne.",13,MUTED));
    LinearLayout r1=h(),r2=h();
    // Creates four equal-weight 145dp tiles, two per row. In manage mode every tile opens the same
    // pickPublicPhotos call rather than a per-slot picker.
    ImageView[] imgs=new ImageView[4];for(int i=0;i<4;i++){ImageView img=new ImageView(this);img.setScaleType(ImageView.ScaleType.CENTER_CROP);img.setBackground(shape(BURG,GOLD,14));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,dp(145),1);lp.setMargins(dp(4),dp(4),dp(4),dp(4));img.setLayoutParams(lp);if(manage)img.setOnClickListener(v->pickPublicPhotos());imgs[i]=img;(i<2?r1:r2).addView(img);}root.addView(r1);root.addView(r2);
    // Only the first four entries are used, and entry i goes into tile i. Entries that are null,
    // or whose data decodes to null, leave their tile as the plain background.
    request("GET","/gallery/"+userId+"/public",null,false,(status,body)->{if(status==200)try{JSONArray arr=new JSONArray(body);runOnUiThread(()->{for(int i=0;i<Math.min(4,arr.length());i++){JSONObject o=arr.optJSONObject(i);if(o==null)continue;Bitmap b=decodeImage(o.optString("data",""));if(b!=null)imgs[i].setImageBitmap(b);}});}catch(Exception ignored){}});
  }

  /**
   * Impostazioni complete in un menu a tendina, aperto e chiuso dalla freccia
   * con un tocco o uno scorrimento.
   */
  void addSettingsDrawer(){
    root.addView(section("Impostazioni profilo"));
    TextView arrow=txt("⌃  Scorri verso l'alto o tocca per aprire",15,GOLD);arrow.setGravity(Gravity.CENTER);root.addView(arrow);
    LinearLayout drawer=v();drawer.setVisibility(View.GONE);root.addView(drawer);
    drawer.addView(btn("✎ Preferenze e località",false,v->profileSettingsScreen()));
    drawer.addView(btn("🔥 Preferenze per stasera",false,v->tonightSetup()));
    drawer.addView(btn("👫 "+tr("Collega il partner"),false,v->coupleLinkScreen()));
    drawer.addView(btn("🔔 "+tr("Notifiche"),false,v->notificationsScreen()));
    drawer.addView(btn("★ "+tr("Premium"),false,v->premiumScreen()));
    drawer.addView(btn("🌐 "+tr("Lingua"),false,v->languageScreen()));
    drawer.addView(btn("🛡 "+tr("Blocchi"),false,v->blocksScreen()));
    // The professional tools entry appears only when type is exactly "Professionista". Business
    // types get the partner entry, and all other types get referral.
    if("Professionista".equals(type))drawer.addView(btn("💼 "+translateKey("pro_tools"),false,v->professionalTools()));
    String moreLabel;View.OnClickListener moreAction;
    if(isBusinessType(type)){moreLabel="🤝 "+translateKey("partner");moreAction=v->partnerScreen();}else{moreLabel="🎟 "+translateKey("referral");moreAction=v->referralScreen();}
    drawer.addView(btn(moreLabel,false,moreAction));
    drawer.addView(btn(tr("Esci"),false,v->logoutOnline()));
    // Single-element arrays let the lambdas below change the open state and the touch start
    // position.
    boolean[] open={false};float[] start={0};
    Runnable toggle=()->{open[0]=!open[0];drawer.setVisibility(open[0]?View.VISIBLE:View.GONE);arrow.setText(open[0]?"⌄  Scorri verso il basso o tocca per chiudere":"⌃  Scorri verso l'alto o tocca per aprire");};
    arrow.setOnClickListener(v->toggle.run());
    // The listener returns true for every event. On ACTION_UP it takes the vertical distance from
    // the down position, so down at 200 and up at 150 gives -50, which is past the 35px threshold.
    // Each ACTION_UP branch calls toggle.run(), so every tap or swipe flips the drawer.
    arrow.setOnTouchListener((v,e)->{if(e.getAction()==MotionEvent.ACTION_DOWN){start[0]=e.getY();return true;}if(e.getAction()==MotionEvent.ACTION_UP){float dy=e.getY()-start[0];if(dy<-35&&!open[0])toggle.run();else if(dy>35&&open[0])toggle.run();else toggle.run();return true;}return true;});
  }

  void profileSettingsScreen(){
    screen(false);TextView back=txt("‹ Profilo",16,GOLD);back.setOnClickListener(v->me());root.addView(back);root.addView(heading("Impostazioni profilo"));
    EditText name=input("Nome del profilo",displayName),co=input("Paese",country),pr=input("Provincia / regione",province),ci=input("Città",city);
    root.addView(name);root.addView(co);root.addView(pr);root.addView(ci);
    // selected is a copy of seeks, so checkbox changes reach seeks only after both saves succeed.
    root.addView(section("Chi volete incontrare"));LinkedHashSet<String> selected=new LinkedHashSet<>(seeks);LinearLayout checks=v();
    for(String st:SEEK_TYPES){CheckBox cb=new CheckBox(this);cb.setText(st);cb.setTextColor(CREAM);cb.setChecked(selected.contains(st));cb.setOnCheckedChangeListener((b,x)->{if(x)selected.add(st);else selected.remove(st);});checks.addView(cb);}
    root.addView(checks);
    // Saving runs two PATCHes in sequence: /me/profile with name, country, city and seeks, then,
    // only after a 2xx, /me/province with the province. The cached fields and seeks are updated
    // only after the second call succeeds, so if it fails the first change is already stored on
    // the server while local fields keep their old values until the next me().
    root.addView(btn("Salva impostazioni",true,v->{JSONObject p=new JSONObject();try{p.put("displayName",name.getText().toString().trim());p.put("country",co.getText().toString().trim());p.put("city",ci.getText().toString().trim());p.put("seeks",new JSONArray(selected));}catch(Exception ignored){}request("PATCH","/me/profile",p,true,(c,b)->{if(c<200||c>=300){runOnUiThread(()->Toast.makeText(this,"Salvataggio non riuscito",Toast.LENGTH_LONG).show());return;}JSONObject provinceBody=new JSONObject();try{provinceBody.put("province",pr.getText().toString().trim());}catch(Exception ignored){}request("PATCH","/me/province",provinceBody,true,(c2,b2)->runOnUiThread(()->{if(c2>=200&&c2<300){displayName=name.getText().toString().trim();country=co.getText().toString().trim();province=pr.getText().toString().trim();city=ci.getText().toString().trim();seeks.clear();seeks.addAll(selected);Toast.makeText(this,"Impostazioni salvate",Toast.LENGTH_SHORT).show();me();}else Toast.makeText(this,"Provincia non salvata",Toast.LENGTH_LONG).show();}));});}));
  }

  /**
   * manage decides what a tap opens: the owner goes to the editor, and anyone else goes to the
   * read-only detail.
   */
  void addLastMinuteBadge(JSONObject lm,boolean manage,String uid,String name){LinearLayout item=info("⚡ Last Minute attivo",lmSummary(lm));item.setOnClickListener(v->{if(manage)lastMinuteEditor(lm);else lastMinuteDetail(uid,name,lm);});root.addView(item);}
  /**
   * Back returns to the remote profile by uid, and the message row appears only when the message
   * is non-empty.
   */
  void lastMinuteDetail(String uid,String name,JSONObject lm){screen(false);TextView back=txt("‹ Profilo",16,GOLD);back.setOnClickListener(v->openRemoteProfile(uid));root.addView(back);root.addView(heading("⚡ Last Minute · "+name));root.addView(info("Zona",fullLocation(lm.optString("country",""),lm.optString("province",""),lm.optString("city",""))));root.addView(info("Cerca",lm.optString("looking_for","Profili compatibili")));String m=lm.optString("message","");if(!m.isEmpty())root.addView(info("Messaggio",m));root.addView(btn("💬 "+tr("Messaggio"),true,v->startDirect(uid,name)));}
  /**
   * The Last Minute fetch happens before rendering. A status other than 200 or a parse error
   * renders the profile without a badge. finalJson exists because the lambda can capture only an
   * effectively final local.
   */
  @Override void onlineProfile(String userId,JSONObject p,JSONObject tonight){screen(false);TextView loading=txt("Caricamento profilo…",14,MUTED);root.addView(loading);request("GET","/last-minute/"+userId,null,true,(s,b)->{JSONObject lmJson=null;if(s==200){try{lmJson=new JSONObject(b).optJSONObject("last_minute");}catch(Exception ignored){}}JSONObject finalJson=lmJson;runOnUiThread(()->renderRemoteClean(userId,p,tonight,finalJson));});}

  /**
   * Reuses the self view's header and photo builders with editing off. The bio, interests and
   * looking-for rows are added only when non-empty, and the tonight row only when tonight is
   * non-null.
   */
  void renderRemoteClean(String userId,JSONObject p,JSONObject tonight,JSONObject lm){screen(false);TextView back=txt("‹ "+tr("Scopri"),16,GOLD);back.setOnClickListener(v->browse());root.addView(back);String name=p.optString("display_name","Profilo");addCleanHeader(userId,name,p.optString("profile_type",""),profileLocation(p.optString("city",""),p.optString("country","")),false);addFourPublicPhotos(userId,false);if(lm!=null)addLastMinuteBadge(lm,false,userId,name);root.addView(section("🔒 Gallery privata"));root.addView(btn("Richiedi Gallery privata",false,v->requestGallery(userId)));root.addView(btn("Apri Gallery autorizzata",false,v->viewRemoteGallery(userId,name)));String bio=p.optString("bio","");if(!bio.isEmpty())root.addView(info("Descrizione",bio));String interests=p.optString("interests_text","");if(!interests.isEmpty())root.addView(info("Interessi",interests));String looking=p.optString("looking_for_text","");if(!looking.isEmpty())root.addView(info("Cosa cerchiamo",looking));if(tonight!=null)root.addView(info("🔥 "+tr("Qui stasera"),tonight.optString("place","Zona")));root.addView(btn("♥ "+tr("Mostra interesse"),false,v->sendLike(userId,name)));}
  void addProfileNearbyControl(){}
}
