package com.renvorio.deneigepro;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 2131034137;
    public static int accent_fonce = 2131034138;
    public static int bascule_coche = 2131034147;
    public static int bascule_fond = 2131034148;
    public static int bascule_texte = 2131034149;
    public static int blanc = 2131034150;
    public static int bordure = 2131034151;
    public static int carte = 2131034166;
    public static int consignes_bord = 2131034167;
    public static int consignes_fond = 2131034168;
    public static int dialogue_bouton = 2131034207;
    public static int encre = 2131034212;
    public static int fond = 2131034215;
    public static int givre = 2131034218;
    public static int glace = 2131034219;
    public static int launcher_background = 2131034222;
    public static int marine = 2131034658;
    public static int marine_clair = 2131034659;
    public static int secondaire_conteneur = 2131034891;
    public static int signale = 2131034896;
    public static int texte = 2131034903;
    public static int texte_secondaire = 2131034904;
    public static int vert = 2131034907;

    private color() {}
  }

  public static final class drawable {
    public static int badge_fait = 2131165305;
    public static int badge_prochain = 2131165306;
    public static int cible = 2131165318;
    public static int fond_consignes = 2131165324;
    public static int ic_launcher_foreground = 2131165335;
    public static int ic_notif = 2131165347;
    public static int pastille = 2131165432;

    private drawable() {}
  }

  public static final class id {
    public static int action_actualiser = 2131230768;
    public static int action_clients = 2131230776;
    public static int action_deconnexion = 2131230779;
    public static int action_demandes = 2131230780;
    public static int action_masquer_faits = 2131230783;
    public static int action_mode_nuit = 2131230789;
    public static int action_modifier = 2131230790;
    public static int action_navigation = 2131230791;
    public static int action_supprimer_compte = 2131230792;
    public static int action_terminer = 2131230793;
    public static int action_vue = 2131230795;
    public static int actualiser = 2131230798;
    public static int adresse = 2131230800;
    public static int aide = 2131230801;
    public static int apercu = 2131230808;
    public static int apercu_bloc = 2131230809;
    public static int appeler = 2131230810;
    public static int avertissement = 2131230818;
    public static int barre = 2131230819;
    public static int barre_navigation = 2131230820;
    public static int canal_auto = 2131230834;
    public static int canal_courriel = 2131230835;
    public static int canal_sms = 2131230836;
    public static int canal_titre = 2131230837;
    public static int canaux = 2131230838;
    public static int carte = 2131230840;
    public static int chargement = 2131230848;
    public static int client = 2131230854;
    public static int commencer = 2131230859;
    public static int compte = 2131230861;
    public static int connexion = 2131230863;
    public static int consignes = 2131230864;
    public static int contenu = 2131230868;
    public static int courriel = 2131230873;
    public static int creer_compte = 2131230875;
    public static int details = 2131230890;
    public static int dicter = 2131230892;
    public static int distance = 2131230899;
    public static int enregistrer = 2131230917;
    public static int erreur = 2131230920;
    public static int etat = 2131230922;
    public static int fait = 2131230927;
    public static int fiche = 2131230928;
    public static int filtre_position = 2131230933;
    public static int filtre_tous = 2131230934;
    public static int filtres = 2131230935;
    public static int ici = 2131230960;
    public static int ici_etat = 2131230961;
    public static int infos = 2131230970;
    public static int liste = 2131230988;
    public static int message = 2131231014;
    public static int mobile = 2131231017;
    public static int modeles = 2131231018;
    public static int moi = 2131231019;
    public static int mot_de_passe = 2131231026;
    public static int naviguer = 2131231059;
    public static int nom = 2131231062;
    public static int note = 2131231065;
    public static int nouveau = 2131231069;
    public static int photo = 2131231099;
    public static int placer = 2131231101;
    public static int prochain = 2131231106;
    public static int prochain_badge = 2131231107;
    public static int progression = 2131231110;
    public static int progression_bloc = 2131231111;
    public static int progression_pourcent = 2131231112;
    public static int progression_texte = 2131231113;
    public static int raisons = 2131231115;
    public static int recherche = 2131231117;
    public static int recherche_bloc = 2131231118;
    public static int retirer_photo = 2131231121;
    public static int scanner_qr = 2131231133;
    public static int serveur = 2131231153;
    public static int serveur_bascule = 2131231154;
    public static int serveur_bloc = 2131231155;
    public static int signaler = 2131231160;
    public static int terminer = 2131231203;
    public static int texte = 2131231214;
    public static int tirer = 2131231222;
    public static int tournee = 2131231230;
    public static int tournee_texte = 2131231231;
    public static int vide = 2131231248;

    private id() {}
  }

  public static final class layout {
    public static int activity_client = 2131427356;
    public static int activity_clients = 2131427357;
    public static int activity_login = 2131427358;
    public static int activity_nouveau_client = 2131427359;
    public static int activity_placer = 2131427360;
    public static int activity_tournee = 2131427361;
    public static int dialog_fait = 2131427379;
    public static int dialog_message = 2131427380;
    public static int dialog_signaler = 2131427381;
    public static int item_client = 2131427384;
    public static int item_point = 2131427385;
    public static int sheet_point = 2131427446;

    private layout() {}
  }

  public static final class menu {
    public static int client = 2131558400;
    public static int tournee = 2131558401;

    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    private mipmap() {}
  }

  public static final class string {
    public static int accepter = 2131820573;
    public static int actualiser = 2131820574;
    public static int ajouter_photo = 2131820575;
    public static int app_name = 2131820577;
    public static int appeler = 2131820580;
    public static int appli_navigation = 2131820581;
    public static int aucune_demande = 2131820582;
    public static int aucune_tournee = 2131820583;
    public static int canal = 2131820610;
    public static int canal_auto = 2131820611;
    public static int canal_courriel = 2131820612;
    public static int canal_sms = 2131820613;
    public static int client_injoignable = 2131820618;
    public static int clients = 2131820619;
    public static int commencer_tournee = 2131820620;
    public static int connexion = 2131820622;
    public static int connexion_en_cours = 2131820623;
    public static int corriger_position = 2131820624;
    public static int courriel = 2131820625;
    public static int creer_compte = 2131820626;
    public static int deconnexion = 2131820628;
    public static int demandes = 2131820630;
    public static int dicter = 2131820631;
    public static int dicter_invite = 2131820632;
    public static int enregistrer = 2131820633;
    public static int envoyer_message = 2131820634;
    public static int fait = 2131820640;
    public static int fiche_client = 2131820641;
    public static int filtre_position = 2131820643;
    public static int filtre_tous = 2131820644;
    public static int je_suis_devant = 2131820661;
    public static int ma_position = 2131820687;
    public static int marquer_fait = 2131820693;
    public static int marquer_fait_encore = 2131820694;
    public static int masquer_faits = 2131820695;
    public static int message_modeles = 2131820718;
    public static int message_texte = 2131820719;
    public static int mode_nuit = 2131820720;
    public static int modifier = 2131820721;
    public static int mot_de_passe = 2131820722;
    public static int naviguer = 2131820786;
    public static int note_facultative = 2131820787;
    public static int notif_texte = 2131820788;
    public static int notif_titre = 2131820789;
    public static int nouveau_client = 2131820790;
    public static int ou_courriel = 2131820792;
    public static int pas_fait = 2131820793;
    public static int photo_passage = 2131820799;
    public static int placer_ici = 2131820800;
    public static int plus_tard = 2131820801;
    public static int prochain_badge = 2131820802;
    public static int recherche_clients = 2131820804;
    public static int refuser = 2131820805;
    public static int reprendre_photo = 2131820806;
    public static int retirer_photo = 2131820807;
    public static int scanner_qr = 2131820810;
    public static int scanner_qr_aide = 2131820811;
    public static int scanner_qr_invite = 2131820812;
    public static int serveur = 2131820817;
    public static int serveur_afficher = 2131820818;
    public static int serveur_masquer = 2131820819;
    public static int slogan = 2131820826;
    public static int supprimer_compte = 2131820830;
    public static int terminer = 2131820831;
    public static int terminer_tournee = 2131820832;
    public static int texto = 2131820833;
    public static int titre_demandes = 2131820834;
    public static int toute_la_tournee = 2131820836;
    public static int vue_carte = 2131820838;
    public static int vue_liste = 2131820839;
    public static int y_aller = 2131820840;

    private string() {}
  }

  public static final class style {
    public static int Bascule = 2131886091;
    public static int Bouton = 2131886368;
    public static int Bouton_Contour = 2131886369;
    public static int Bouton_ContourBlanc = 2131886370;
    public static int Bouton_Marine = 2131886371;
    public static int Dialogue = 2131886375;
    public static int DialogueBouton = 2131886376;
    public static int MenuBarre = 2131886397;
    public static int Theme_DeneigePro = 2131886633;

    private style() {}
  }

  public static final class xml {
    public static int fichiers = 2132017152;
    public static int network_security_config = 2132017153;

    private xml() {}
  }
}
