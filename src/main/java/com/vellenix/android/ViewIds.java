/*
 * Holds view ids as static ints for findViewById lookups. Most fields in the first part are named
 * after, and set to, their own literal value; a few in that part carry screen names, such as the
 * drawer views NavigationHelper looks up, and hold literals too. The second part takes every value
 * from the generated R. Since findViewById returns null when the inflated layout has no view with
 * the given id, a literal that stops matching the layout shows up as a missing view rather than an
 * error, and NavigationHelper skips or returns on such nulls.
 */
package com.vellenix.android;

public abstract class ViewIds {
   /**
    * Fields from here down to id2131428186 each hold a fixed number; a lookup with one finds a
    * view only while the inflated layout still gives a view exactly that id.
    */
   public static int id2131427395 = 2131427395;
   public static int id2131427415 = 2131427415;
   public static int id2131427416 = 2131427416;
   public static int id2131427426 = 2131427426;
   public static int id2131427428 = 2131427428;
   public static int id2131427430 = 2131427430;
   public static int id2131427434 = 2131427434;
   public static int id2131427435 = 2131427435;
   public static int id2131427446 = 2131427446;
   public static int id2131427447 = 2131427447;
   public static int id2131427449 = 2131427449;
   public static int id2131427450 = 2131427450;
   public static int id2131427451 = 2131427451;
   public static int id2131427452 = 2131427452;
   public static int id2131427453 = 2131427453;
   public static int id2131427454 = 2131427454;
   public static int id2131427455 = 2131427455;
   public static int id2131427456 = 2131427456;
   public static int id2131427457 = 2131427457;
   public static int id2131427458 = 2131427458;
   public static int id2131427460 = 2131427460;
   public static int id2131427461 = 2131427461;
   /**
    * Declaration order is not numeric: id2131427475 sits between ...461 and ...462, and ...465 to
    * ...474 come after ...573; each field is independent, so order carries no meaning.
    */
   public static int id2131427475 = 2131427475;
   public static int id2131427462 = 2131427462;
   public static int id2131427463 = 2131427463;
   public static int id2131427464 = 2131427464;
   public static int id2131427476 = 2131427476;
   public static int id2131427477 = 2131427477;
   public static int id2131427478 = 2131427478;
   public static int id2131427479 = 2131427479;
   public static int id2131427480 = 2131427480;
   public static int id2131427481 = 2131427481;
   public static int id2131427482 = 2131427482;
   public static int id2131427483 = 2131427483;
   public static int id2131427484 = 2131427484;
   /**
    * Named, but still a literal; bindScreen attaches closeSidePanel to this view's click and skips
    * it when the layout lacks it, so the overlay tap still closes the drawer.
    */
   public static int closePanelButton = 2131427485;
   public static int id2131427486 = 2131427486;
   public static int id2131427487 = 2131427487;
   public static int id2131427488 = 2131427488;
   public static int id2131427489 = 2131427489;
   public static int id2131427490 = 2131427490;
   public static int id2131427491 = 2131427491;
   public static int id2131427492 = 2131427492;
   public static int id2131427493 = 2131427493;
   public static int id2131427494 = 2131427494;
   public static int id2131427505 = 2131427505;
   public static int id2131427508 = 2131427508;
   public static int id2131427530 = 2131427530;
   public static int id2131427531 = 2131427531;
   public static int id2131427538 = 2131427538;
   public static int id2131427572 = 2131427572;
   public static int id2131427573 = 2131427573;
   /**
    * The run ...465 to ...474 surrounds openPanelButton, the one named field in it.
    */
   public static int id2131427465 = 2131427465;
   public static int id2131427466 = 2131427466;
   public static int id2131427467 = 2131427467;
   public static int id2131427468 = 2131427468;
   public static int id2131427469 = 2131427469;
   public static int id2131427470 = 2131427470;
   public static int id2131427471 = 2131427471;
   public static int id2131427472 = 2131427472;
   /**
    * Literal for the view whose click runs openSidePanel; bindScreen sets no listener when
    * findViewById returns null for it.
    */
   public static int openPanelButton = 2131427473;
   public static int id2131427474 = 2131427474;
   public static int id2131427576 = 2131427576;
   public static int id2131427579 = 2131427579;
   public static int id2131427580 = 2131427580;
   public static int id2131427581 = 2131427581;
   public static int id2131427582 = 2131427582;
   public static int id2131427583 = 2131427583;
   public static int id2131427588 = 2131427588;
   public static int id2131427590 = 2131427590;
   public static int id2131427591 = 2131427591;
   public static int id2131427592 = 2131427592;
   public static int id2131427593 = 2131427593;
   public static int id2131427594 = 2131427594;
   public static int id2131427595 = 2131427595;
   public static int id2131427596 = 2131427596;
   public static int id2131427597 = 2131427597;
   /**
    * As elsewhere in this part, a number that no layout uses still compiles and simply makes
    * findViewById return null.
    */
   public static int id2131427653 = 2131427653;
   public static int id2131427656 = 2131427656;
   public static int id2131427661 = 2131427661;
   public static int id2131427662 = 2131427662;
   public static int id2131427663 = 2131427663;
   public static int id2131427667 = 2131427667;
   public static int id2131427669 = 2131427669;
   public static int id2131427670 = 2131427670;
   public static int id2131427671 = 2131427671;
   public static int id2131427673 = 2131427673;
   public static int id2131427674 = 2131427674;
   public static int id2131427675 = 2131427675;
   public static int id2131427683 = 2131427683;
   public static int id2131427706 = 2131427706;
   public static int id2131427707 = 2131427707;
   public static int id2131427708 = 2131427708;
   public static int id2131427709 = 2131427709;
   public static int id2131427710 = 2131427710;
   public static int id2131427712 = 2131427712;
   public static int id2131427713 = 2131427713;
   public static int id2131427714 = 2131427714;
   public static int id2131427715 = 2131427715;
   public static int id2131427719 = 2131427719;
   public static int id2131427720 = 2131427720;
   public static int id2131427729 = 2131427729;
   public static int id2131427730 = 2131427730;
   public static int id2131427731 = 2131427731;
   public static int id2131427732 = 2131427732;
   public static int id2131427733 = 2131427733;
   public static int id2131427734 = 2131427734;
   public static int id2131427735 = 2131427735;
   public static int id2131427736 = 2131427736;
   public static int id2131427737 = 2131427737;
   public static int id2131427738 = 2131427738;
   public static int id2131427739 = 2131427739;
   public static int id2131427740 = 2131427740;
   public static int id2131427741 = 2131427741;
   public static int id2131427742 = 2131427742;
   public static int id2131427743 = 2131427743;
   public static int id2131427744 = 2131427744;
   public static int id2131427745 = 2131427745;
   public static int id2131427746 = 2131427746;
   public static int id2131427747 = 2131427747;
   public static int id2131427748 = 2131427748;
   public static int id2131427749 = 2131427749;
   public static int id2131427757 = 2131427757;
   public static int id2131427758 = 2131427758;
   public static int id2131427759 = 2131427759;
   public static int id2131427764 = 2131427764;
   public static int id2131427765 = 2131427765;
   public static int id2131427766 = 2131427766;
   public static int id2131427767 = 2131427767;
   public static int id2131427768 = 2131427768;
   public static int id2131427805 = 2131427805;
   public static int id2131427806 = 2131427806;
   public static int id2131427808 = 2131427808;
   public static int id2131427811 = 2131427811;
   public static int id2131427816 = 2131427816;
   public static int id2131427817 = 2131427817;
   public static int id2131427819 = 2131427819;
   public static int id2131427822 = 2131427822;
   public static int id2131427823 = 2131427823;
   public static int id2131427825 = 2131427825;
   public static int id2131427837 = 2131427837;
   public static int id2131427842 = 2131427842;
   public static int id2131427843 = 2131427843;
   public static int id2131427844 = 2131427844;
   public static int id2131427845 = 2131427845;
   public static int id2131427846 = 2131427846;
   public static int id2131427847 = 2131427847;
   public static int id2131427848 = 2131427848;
   public static int id2131427850 = 2131427850;
   public static int id2131427852 = 2131427852;
   public static int id2131427930 = 2131427930;
   public static int id2131427938 = 2131427938;
   public static int id2131427940 = 2131427940;
   public static int id2131427941 = 2131427941;
   public static int id2131427942 = 2131427942;
   public static int id2131427945 = 2131427945;
   public static int id2131427946 = 2131427946;
   public static int id2131427947 = 2131427947;
   public static int id2131427948 = 2131427948;
   public static int id2131427952 = 2131427952;
   public static int id2131427953 = 2131427953;
   public static int id2131427955 = 2131427955;
   public static int id2131427956 = 2131427956;
   public static int id2131427957 = 2131427957;
   public static int id2131427961 = 2131427961;
   public static int id2131427962 = 2131427962;
   public static int id2131427963 = 2131427963;
   public static int id2131427967 = 2131427967;
   public static int id2131427968 = 2131427968;
   public static int id2131427970 = 2131427970;
   public static int id2131427971 = 2131427971;
   public static int id2131427972 = 2131427972;
   public static int id2131427973 = 2131427973;
   public static int id2131427974 = 2131427974;
   public static int id2131427975 = 2131427975;
   public static int id2131427977 = 2131427977;
   public static int id2131427978 = 2131427978;
   public static int id2131427979 = 2131427979;
   public static int id2131427981 = 2131427981;
   public static int id2131427987 = 2131427987;
   public static int id2131427991 = 2131427991;
   public static int id2131428004 = 2131428004;
   public static int id2131428005 = 2131428005;
   public static int id2131428006 = 2131428006;
   public static int id2131428007 = 2131428007;
   public static int id2131428009 = 2131428009;
   /**
    * Nav item bound through bindNavItem to LiveActivity; a click closes the drawer, then starts
    * LiveActivity with CLEAR_TOP and SINGLE_TOP unless the current screen already is LiveActivity.
    */
   public static int liveNavItem = 2131428021;
   /**
    * Bound to DownloadsActivity; as with every nav item, GuestAccess.canStartActivity can block
    * the start, and the premium dialog appears instead.
    */
   public static int downloadsNavItem = 2131428022;
   /**
    * Bound to FavoritesActivity; if this view is absent, bindNavItem skips it and no listener is
    * set.
    */
   public static int favoritesNavItem = 2131428023;
   /**
    * Bound to HomeActivity; tapping it while on HomeActivity only closes the drawer, since
    * navigateTo compares the activity class with the target first.
    */
   public static int homeNavItem = 2131428024;
   /**
    * Cast to ImageView in bindScreen and filled by ImageLoader2 with the logo from
    * PanelApi.ImageUrls; any failure there is swallowed.
    */
   public static int avatarImage = 2131428025;
   /**
    * Its click clears the PlayerPrefs preferences, then calls MacPanelClient.logoutToLogin and
    * applies a fade transition.
    */
   public static int logoutButton = 2131428026;
   /**
    * Required by openSidePanel, closeSidePanel and bindScreen, which all return when it is
    * missing; its translationX moves between the closed offset (minus its width, or -320 before
    * layout) and 0.
    */
   public static int slidingPanel = 2131428027;
   /**
    * Required as well; its visibility is the drawer's open flag (VISIBLE means open), its alpha
    * fades between 0 and 1, and a click on it closes the drawer.
    */
   public static int overlayPanel = 2131428028;
   /**
    * Bound to MoviesActivity through bindNavItem; the current activity finishes after the new one
    * starts.
    */
   public static int moviesNavItem = 2131428029;
   /**
    * Used twice: bindScreen sets it GONE or VISIBLE from RetroAccessGate.isEnabled and again from
    * the refresh callback, and bindNavItem binds its click to RetroGamesActivity.
    */
   public static int retroGamesNavItem = 2131428030;
   /**
    * Bound to SeriesActivity; the transition uses the platform fade_in and fade_out animations.
    */
   public static int seriesNavItem = 2131428031;
   /**
    * Bound to ConfigActivity, the last of the eight nav items bindScreen wires.
    */
   public static int configNavItem = 2131428032;
   /**
    * Numeric-only fields resume after the drawer ids and run up to userLabel.
    */
   public static int id2131428036 = 2131428036;
   public static int id2131428037 = 2131428037;
   public static int id2131428038 = 2131428038;
   public static int id2131428039 = 2131428039;
   public static int id2131428040 = 2131428040;
   public static int id2131428041 = 2131428041;
   public static int id2131428057 = 2131428057;
   public static int id2131428068 = 2131428068;
   public static int id2131428078 = 2131428078;
   /**
    * TextView showing the trimmed "user" value from the "iptv" preferences, or the guest and
    * blank-name fallbacks set in bindScreen.
    */
   public static int userLabel = 2131428101;
   public static int id2131428102 = 2131428102;
   public static int id2131428103 = 2131428103;
   public static int id2131428104 = 2131428104;
   public static int id2131428105 = 2131428105;
   public static int id2131428106 = 2131428106;
   public static int id2131428107 = 2131428107;
   public static int id2131428108 = 2131428108;
   public static int id2131428112 = 2131428112;
   public static int id2131428113 = 2131428113;
   public static int id2131428114 = 2131428114;
   public static int id2131428115 = 2131428115;
   public static int id2131428116 = 2131428116;
   public static int id2131428117 = 2131428117;
   public static int id2131428118 = 2131428118;
   public static int id2131428119 = 2131428119;
   public static int id2131428120 = 2131428120;
   public static int id2131428121 = 2131428121;
   public static int id2131428122 = 2131428122;
   public static int id2131428123 = 2131428123;
   public static int id2131428124 = 2131428124;
   public static int id2131428125 = 2131428125;
   public static int id2131428126 = 2131428126;
   public static int id2131428127 = 2131428127;
   public static int id2131428128 = 2131428128;
   public static int id2131428129 = 2131428129;
   public static int id2131428130 = 2131428130;
   public static int id2131428131 = 2131428131;
   public static int id2131428132 = 2131428132;
   public static int id2131428133 = 2131428133;
   public static int id2131428135 = 2131428135;
   public static int id2131428137 = 2131428137;
   public static int id2131428139 = 2131428139;
   public static int id2131428141 = 2131428141;
   public static int id2131428142 = 2131428142;
   public static int id2131428143 = 2131428143;
   public static int id2131428144 = 2131428144;
   public static int id2131428145 = 2131428145;
   public static int id2131428146 = 2131428146;
   public static int id2131428147 = 2131428147;
   public static int id2131428148 = 2131428148;
   public static int id2131428149 = 2131428149;
   public static int id2131428150 = 2131428150;
   public static int id2131428152 = 2131428152;
   public static int id2131428153 = 2131428153;
   public static int id2131428154 = 2131428154;
   public static int id2131428155 = 2131428155;
   public static int id2131428156 = 2131428156;
   public static int id2131428157 = 2131428157;
   public static int id2131428159 = 2131428159;
   public static int id2131428160 = 2131428160;
   public static int id2131428162 = 2131428162;
   public static int id2131428163 = 2131428163;
   public static int id2131428164 = 2131428164;
   public static int id2131428165 = 2131428165;
   public static int id2131428166 = 2131428166;
   public static int id2131428167 = 2131428167;
   public static int id2131428168 = 2131428168;
   public static int id2131428169 = 2131428169;
   public static int id2131428170 = 2131428170;
   public static int id2131428172 = 2131428172;
   public static int id2131428173 = 2131428173;
   public static int id2131428174 = 2131428174;
   public static int id2131428175 = 2131428175;
   public static int id2131428179 = 2131428179;
   public static int id2131428180 = 2131428180;
   public static int id2131428183 = 2131428183;
   public static int id2131428184 = 2131428184;
   public static int id2131428186 = 2131428186;
   /**
    * Ids the screens look up by name. Each takes its value from the generated R, so it always
    * matches the id the inflated layout assigns.
    */
   public static int backButton = R.id.backButton;
   public static int blockedBackground = R.id.blockedBackground;
   public static int blockedContactButton = R.id.blockedContactButton;
   public static int blockedLogo = R.id.blockedLogo;
   public static int blockedMessage = R.id.blockedMessage;
   public static int blockedQrCode = R.id.blockedQrCode;
   public static int blockedRetryButton = R.id.blockedRetryButton;
   public static int blockedTitle = R.id.blockedTitle;
   /**
    * Every field in this block has the same name as its R.id entry, in whichever of camelCase or
    * snake_case that entry uses, so the field name is the name to search for in layouts.
    */
   public static int bottom_nav = R.id.bottom_nav;
   public static int btnPerfil = R.id.btnPerfil;
   /**
    * btnSearch, btn_search and btn_search_action are three distinct R entries, as are btn_cancel
    * and cancelButton.
    */
   public static int btnSearch = R.id.btnSearch;
   public static int btnTamanho = R.id.btnTamanho;
   public static int btnVoltar = R.id.btnVoltar;
   public static int btn_cancel = R.id.btn_cancel;
   public static int btn_clear = R.id.btn_clear;
   public static int btn_search = R.id.btn_search;
   public static int btn_search_action = R.id.btn_search_action;
   public static int cancelButton = R.id.cancelButton;
   public static int card = R.id.card;
   public static int castLabel = R.id.castLabel;
   public static int castPanel = R.id.castPanel;
   public static int castTutorial = R.id.castTutorial;
   public static int category_dialog_card = R.id.category_dialog_card;
   public static int downloadButton = R.id.downloadButton;
   public static int edt_search = R.id.edt_search;
   public static int entryIcon = R.id.entryIcon;
   public static int entryTitle = R.id.entryTitle;
   public static int epgBottom = R.id.epgBottom;
   public static int epgGuideClose = R.id.epgGuideClose;
   public static int epgGuideList = R.id.epgGuideList;
   public static int epgGuideMessage = R.id.epgGuideMessage;
   public static int epgGuideProgress = R.id.epgGuideProgress;
   public static int epgGuideSubtitle = R.id.epgGuideSubtitle;
   public static int epgGuideTitle = R.id.epgGuideTitle;
   public static int epgItemDescription = R.id.epgItemDescription;
   public static int epgItemStatus = R.id.epgItemStatus;
   public static int epgItemTime = R.id.epgItemTime;
   public static int epgItemTitle = R.id.epgItemTitle;
   public static int epgProgressContainer = R.id.epgProgressContainer;
   public static int epgProgressFill = R.id.epgProgressFill;
   public static int epgTop = R.id.epgTop;
   public static int fileNameInput = R.id.fileNameInput;
   public static int folderText = R.id.folderText;
   public static int freeSpaceText = R.id.freeSpaceText;
   /**
    * gridContent, grid_filmes and streamingGrid are likewise separate entries.
    */
   public static int gridContent = R.id.gridContent;
   public static int grid_filmes = R.id.grid_filmes;
   public static int header = R.id.header;
   public static int imgLoading = R.id.imgLoading;
   public static int imgLogo = R.id.imgLogo;
   public static int img_page_loader = R.id.img_page_loader;
   public static int itemPoster = R.id.itemPoster;
   public static int itemTitle = R.id.itemTitle;
   public static int itemType = R.id.itemType;
   public static int keepNameCheck = R.id.keepNameCheck;
   public static int list_categories = R.id.list_categories;
   /**
    * logo, logoImage, logoTop and logo_top are four separate R entries; logoTop and logo_top
    * differ only in spelling, so check which one a layout declares before using either.
    */
   public static int logo = R.id.logo;
   public static int logoImage = R.id.logoImage;
   public static int logoTop = R.id.logoTop;
   public static int logo_top = R.id.logo_top;
   public static int matchAwayLogo = R.id.matchAwayLogo;
   public static int matchAwayTeam = R.id.matchAwayTeam;
   public static int matchChannel = R.id.matchChannel;
   public static int matchDate = R.id.matchDate;
   public static int matchHomeLogo = R.id.matchHomeLogo;
   public static int matchHomeTeam = R.id.matchHomeTeam;
   public static int matchLeague = R.id.matchLeague;
   /**
    * mediaRouteButton and mediaRouteMenuItem are separate entries as well.
    */
   public static int mediaRouteButton = R.id.mediaRouteButton;
   public static int mediaRouteMenuItem = R.id.mediaRouteMenuItem;
   public static int movies_root = R.id.movies_root;
   /**
    * navDownloads and nav_downloads, and each other nav/nav_ pair below, are separate R entries;
    * NavigationHelper uses neither set, binding homeNavItem and the other drawer fields above
    * instead.
    */
   public static int navDownloads = R.id.navDownloads;
   public static int navHome = R.id.navHome;
   public static int navLive = R.id.navLive;
   public static int navMovies = R.id.navMovies;
   public static int navSeries = R.id.navSeries;
   public static int nav_downloads = R.id.nav_downloads;
   public static int nav_home = R.id.nav_home;
   public static int nav_live = R.id.nav_live;
   public static int nav_movies = R.id.nav_movies;
   public static int nav_series = R.id.nav_series;
   public static int playerBottomScrim = R.id.playerBottomScrim;
   public static int playerTopScrim = R.id.playerTopScrim;
   public static int playerView = R.id.playerView;
   /**
    * poster, posterCard, posterImage and poster_image are distinct entries too.
    */
   public static int poster = R.id.poster;
   public static int posterCard = R.id.posterCard;
   public static int posterImage = R.id.posterImage;
   public static int poster_image = R.id.poster_image;
   public static int rank = R.id.rank;
   public static int rankNumber = R.id.rankNumber;
   public static int rating = R.id.rating;
   public static int recyclerFocusTag = R.id.recyclerFocusTag;
   public static int rootLayout = R.id.rootLayout;
   public static int search_dialog_card = R.id.search_dialog_card;
   public static int spinner_categorias = R.id.spinner_categorias;
   public static int streamingGrid = R.id.streamingGrid;
   public static int streamingLogo = R.id.streamingLogo;
   public static int streamingSearch = R.id.streamingSearch;
   public static int streamingSubtitle = R.id.streamingSubtitle;
   public static int streamingTitle = R.id.streamingTitle;
   /**
    * title, titleLabel, titleText and txtTitle are four distinct ids; the one to use depends on
    * which layout was inflated.
    */
   public static int title = R.id.title;
   public static int titleLabel = R.id.titleLabel;
   public static int titleText = R.id.titleText;
   public static int txtAgora = R.id.txtAgora;
   public static int txtNome = R.id.txtNome;
   public static int txtProx = R.id.txtProx;
   public static int txtSubtitle = R.id.txtSubtitle;
   public static int txtTitle = R.id.txtTitle;
   public static int txt_dialog_subtitle = R.id.txt_dialog_subtitle;
   public static int txt_dialog_title = R.id.txt_dialog_title;
   public static int txt_empty_state = R.id.txt_empty_state;
   public static int urlText = R.id.urlText;
   public static int wifiOnlyCheck = R.id.wifiOnlyCheck;
}
