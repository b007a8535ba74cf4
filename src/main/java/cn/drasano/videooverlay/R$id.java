/*
 * Holds named int constants, each a public static non-final field, in a class whose private
 * constructor blocks instantiation. The values strictly ascend in the alphabetical order of the
 * names, with gaps. Each constant must therefore be referenced by name rather than computed from
 * another. Names ending in 2, such as playerView2 or overlaySurface2, are distinct constants with
 * their own values, paired with an unsuffixed name.
 */
package cn.drasano.videooverlay;

public final class R$id {
  private R$id() {
  }

  /**
   * The align-prefixed names form one unbroken run of consecutive values from alignBack to
   * alignVtime2.
   */
  public static int alignBack = 2131361865;

  public static int alignBack2 = 2131361866;

  public static int alignBackToMark = 2131361867;

  public static int alignDoBtn = 2131361868;

  public static int alignFrameNext = 2131361869;

  public static int alignFramePrev = 2131361870;

  public static int alignMarkBtn = 2131361871;

  public static int alignMarkList = 2131361872;

  public static int alignNudgeMinus = 2131361873;

  public static int alignNudgePlus = 2131361874;

  public static int alignOffsetText = 2131361875;

  public static int alignPerfectBtn = 2131361876;

  public static int alignPlayPause = 2131361877;

  public static int alignPlayPause2 = 2131361878;

  public static int alignPlayerView = 2131361879;

  public static int alignPlayerView2 = 2131361880;

  public static int alignProgress = 2131361881;

  public static int alignResultText = 2131361882;

  public static int alignSeek = 2131361883;

  public static int alignSeek2 = 2131361884;

  public static int alignSlow = 2131361885;

  public static int alignSlow2 = 2131361886;

  public static int alignStepHint = 2131361887;

  public static int alignTrackPick = 2131361888;

  public static int alignTrackPick2 = 2131361889;

  public static int alignVtime = 2131361890;

  public static int alignVtime2 = 2131361891;

  /**
   * A gap after alignVtime2 leaves backButton well above the align run.
   */
  public static int backButton = 2131361907;

  /**
   * The six caption names take consecutive values, 2131361924 through 2131361929.
   */
  public static int captionAccentBar = 2131361924;

  public static int captionContainer = 2131361925;

  public static int captionCountdown = 2131361926;

  public static int captionInner = 2131361927;

  public static int captionPersonaTag = 2131361928;

  public static int captionTagBar = 2131361929;

  public static int changeVideoBtn = 2131361939;

  public static int chartView = 2131361940;

  public static int controlPanel = 2131361959;

  /**
   * The dual-prefixed names run consecutively from 2131361997 to 2131362007, and duckVideoCheck
   * follows directly at 2131362008.
   */
  public static int dualCmpPick = 2131361997;

  public static int dualCornerChip = 2131361998;

  public static int dualCornerNext = 2131361999;

  public static int dualCornerPrev = 2131362000;

  public static int dualDeltaText = 2131362001;

  public static int dualPlayBtn = 2131362002;

  public static int dualRefLabel = 2131362003;

  public static int dualSeekBar = 2131362004;

  public static int dualSpeedChip = 2131362005;

  public static int dualTopBar = 2131362006;

  public static int dualVideoBar = 2131362007;

  public static int duckVideoCheck = 2131362008;

  public static int emptyPickVideoBtn = 2131362018;

  public static int emptyPickerOverlay = 2131362019;

  /**
   * exportDoneActions through exportTrimSection take fourteen consecutive values, and the two
   * extract names continue the run to 2131362092.
   */
  public static int exportDoneActions = 2131362077;

  public static int exportLapChipRow = 2131362078;

  public static int exportLapSelectSection = 2131362079;

  public static int exportOpenBtn = 2131362080;

  public static int exportPanel = 2131362081;

  public static int exportProgressBar = 2131362082;

  public static int exportRetrySaveBtn = 2131362083;

  public static int exportShareBtn = 2131362084;

  public static int exportStartBtn = 2131362085;

  public static int exportStatusText = 2131362086;

  public static int exportTrimLabel = 2131362087;

  public static int exportTrimRange = 2131362088;

  public static int exportTrimResetBtn = 2131362089;

  public static int exportTrimSection = 2131362090;

  public static int extractProgress = 2131362091;

  public static int extractStatus = 2131362092;

  /**
   * genCoachBtn and genGirlBtn are adjacent values, as are sampleCoachBtn and sampleGirlBtn
   * further down.
   */
  public static int genCoachBtn = 2131362113;

  public static int genGirlBtn = 2131362114;

  public static int guideMapBottom = 2131362123;

  public static int guideVideoBottom = 2131362124;

  /**
   * The six lap names are consecutive, from lapChipNum to lapSelectChip.
   */
  public static int lapChipNum = 2131362150;

  public static int lapChipTime = 2131362151;

  public static int lapContextBar = 2131362152;

  public static int lapDropdown = 2131362153;

  public static int lapInfo = 2131362154;

  public static int lapSelectChip = 2131362155;

  public static int mapView = 2131362166;

  public static int markDel = 2131362167;

  public static int markIdx = 2131362168;

  public static int markTime = 2131362169;

  /**
   * The four narration names are consecutive, ending at narrationVolumeBar.
   */
  public static int narrationCaption = 2131362231;

  public static int narrationGenStatus = 2131362232;

  public static int narrationPanel = 2131362233;

  public static int narrationVolumeBar = 2131362234;

  /**
   * A gap follows noCoverageDetail before noVideoCoverageOverlay, and the noVideo names then run
   * consecutively to 2131362252.
   */
  public static int noCoverageDetail = 2131362245;

  public static int noVideoCoverageOverlay = 2131362248;

  public static int noVideoPlayBar = 2131362249;

  public static int noVideoPlayBtn = 2131362250;

  public static int noVideoSeekBar = 2131362251;

  public static int noVideoTimeDisplay = 2131362252;

  /**
   * overlaySurface, overlaySurface2 and the two overlayToggle names take consecutive values.
   */
  public static int overlaySurface = 2131362279;

  public static int overlaySurface2 = 2131362280;

  public static int overlayToggleRow = 2131362281;

  public static int overlayToggleScroll = 2131362282;

  /**
   * The persona names and pickVideoBtn are consecutive, 2131362295 to 2131362299, while playerView
   * skips one value.
   */
  public static int personaCoach = 2131362295;

  public static int personaGirl = 2131362296;

  public static int personaNone = 2131362297;

  public static int personaRadioGroup = 2131362298;

  public static int pickVideoBtn = 2131362299;

  public static int playerView = 2131362301;

  public static int playerView2 = 2131362302;

  public static int rePickVideoBtn = 2131362311;

  public static int sampleCoachBtn = 2131362321;

  public static int sampleGirlBtn = 2131362322;

  /**
   * The six seg names take consecutive values from segDualS1 to segTwoView.
   */
  public static int segDualS1 = 2131362343;

  public static int segDualS2 = 2131362344;

  public static int segDualS3 = 2131362345;

  public static int segDualVideo = 2131362346;

  public static int segThreeView = 2131362347;

  public static int segTwoView = 2131362348;

  public static int sessionTitle = 2131362352;

  public static int settingsTabs = 2131362353;

  public static int statusBar = 2131362389;

  public static int stepConfirmRoot = 2131362391;

  public static int stepMarkRoot = 2131362392;

  public static int tabContentArea = 2131362399;

  /**
   * The four themeSelector names are consecutive.
   */
  public static int themeSelector = 2131362432;

  public static int themeSelectorChevron = 2131362433;

  public static int themeSelectorIcon = 2131362434;

  public static int themeSelectorName = 2131362435;

  public static int topAppBar = 2131362442;

  public static int topBarTitle = 2131362443;

  /**
   * videoContainer and videoContainer2 are adjacent, and viewModeBar holds the largest value in
   * the class.
   */
  public static int videoContainer = 2131362460;

  public static int videoContainer2 = 2131362461;

  public static int viewModeBar = 2131362463;
}
