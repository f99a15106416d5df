package dev.rallavia;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_notification = 0x7f040007;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090009;

        // Shared / global
        public static int title = 0x7f090291;
        public static int notes = 0x7f0901af;
        public static int yes = 0x7f0902e0;
        public static int no = 0x7f0901a8;
        public static int cancel = 0x7f09004b;
        public static int create = 0x7f090071;
        public static int save = 0x7f090220;

        public static int library = 0x7f0900dd;
        public static int search_library = 0x7f090224;
        public static int library_song_count = 0x7f0900e5;
        public static int add_song = 0x7f090002;
        public static int import_song = 0x7f0900c2;
        public static int library_empty_title = 0x7f0900e0;
        public static int library_empty_desc = 0x7f0900df;
        public static int library_no_matches_title = 0x7f0900e4;
        public static int library_no_matches_desc = 0x7f0900e3;
        public static int library_clear_search = 0x7f0900de;

        public static int setlists = 0x7f090257;
        public static int new_setlist = 0x7f0901a3;
        public static int select_setlist = 0x7f09023c;
        public static int empty_setlist = 0x7f090086;
        public static int setlist_summary = 0x7f090256;
        public static int setlist_name = 0x7f090255;

        public static int guide = 0x7f0900a2;
        public static int guide_source = 0x7f0900b2;
        public static int guide_source_original = 0x7f0900b8;
        public static int guide_source_cue = 0x7f0900b3;
        public static int guide_source_off = 0x7f0900b6;
        public static int guide_source_on = 0x7f0900b7;
        public static int native_guide_language = 0x7f090196;
        public static int guide_language_auto = 0x7f0900a3;
        public static int guide_language_en = 0x7f0900a4;
        public static int guide_language_es = 0x7f0900a6;
        public static int guide_language_fr = 0x7f0900a7;
        public static int guide_language_pt = 0x7f0900aa;
        public static int guide_pack_not_installed = 0x7f0900af;
        public static int guide_pack_install = 0x7f0900ac;
        public static int guide_pack_replace = 0x7f0900b0;
        public static int guide_pack_installed = 0x7f0900ad;
        public static int guide_pack_installing = 0x7f0900ae;

        public static int cloud_folder_title = 0x7f090068;
        public static int cloud_folder_button = 0x7f090066;
        public static int cloud_choose_folder = 0x7f090063;
        public static int cloud_change_folder = 0x7f090062;
        public static int cloud_folder_explanation = 0x7f090067;

        public static int key = 0x7f0900d5;
        public static int bpm = 0x7f09003c;
        public static int artist = 0x7f09001f;
        public static int bpm_value = 0x7f09003e;
        public static int bar_beat_value = 0x7f090038;

        public static int live_mode = 0x7f0900e8;
        public static int live_mode_desc = 0x7f0900e9;
        public static int performance_lock = 0x7f0901c5;
        public static int performance_lock_desc = 0x7f0901c6;

        public static int workspace_live_hint = 0x7f0902c1;
        public static int workspace_ready_hint = 0x7f0902d3;
        public static int workspace_queued = 0x7f0902d1;
        public static int workspace_no_song = 0x7f0902ca;
        public static int workspace_play = 0x7f0902cd;
        public static int workspace_stop = 0x7f0902dc;
        public static int workspace_guide = 0x7f0902bf;
        public static int workspace_click = 0x7f0902b9;
        public static int workspace_sections = 0x7f0902d9;
        public static int workspace_arrangement = 0x7f0902b6;
        public static int workspace_solo = 0x7f0902db;
        public static int workspace_mute = 0x7f0902c6;
        public static int workspace_done = 0x7f0902bb;
        public static int workspace_next = 0x7f0902c7;
        public static int workspace_setlist = 0x7f0902da;
        public static int workspace_pause = 0x7f0902cc;
        public static int workspace_arrangement_start = 0x7f0902b7;
        public static int workspace_arrangement_stop = 0x7f0902b8;
        public static int workspace_exit_loop = 0x7f0902bd;
        public static int workspace_iteration = 0x7f0902c0;
        public static int workspace_loop = 0x7f0902c2;

        public static int live_workspace = 0x7f0900ea;

        public static int edit = 0x7f090082;
        public static int load = 0x7f0900eb;
        public static int delete = 0x7f090076;
        public static int import_files = 0x7f0900be;
        public static int import_zip = 0x7f0900ce;
        public static int import_folder = 0x7f0900bf;
        public static int importing = 0x7f0900cf;
        public static int invalid_section_range = 0x7f0900d3;
        public static int loaded_tracks = 0x7f0900ec;

        public static int delete_song = 0x7f090077;
        public static int delete_song_message = 0x7f09007b;
        public static int delete_song_files_note = 0x7f09007a;
        public static int setlist_live_empty = 0x7f090249;
        public static int setlist_live_previous = 0x7f090250;
        public static int setlist_live_next = 0x7f09024b;
        public static int setlist_live_start = 0x7f090252;
        public static int setlist_live_exit = 0x7f09024a;

        public static int setlist_live_current = 0x7f090248;
        public static int setlist_live_no_next = 0x7f09024f;
        public static int setlist_live_next_song = 0x7f09024e;
        public static int setlist_live_song_position = 0x7f090251;

        public static int queued_section_label = 0x7f0901d7;
        public static int section_starts_at = 0x7f090238;
        public static int section_ends_at = 0x7f090232;
        public static int simple_section_range = 0x7f090269;
        public static int current_song_position = 0x7f090073;
        public static int bar = 0x7f090037;
        public static int beat = 0x7f090039;
        public static int use_playhead_start = 0x7f0902ab;
        public static int use_playhead_end = 0x7f0902aa;
        public static int section_range_value = 0x7f090237;
        public static int section_count_in = 0x7f090228;
        public static int section_count_in_help = 0x7f090229;

        public static int musical_grid = 0x7f09018b;
        public static int snap_bar = 0x7f09026c;
        public static int snap_beat = 0x7f09026d;

        public static int sample_rate = 0x7f09021e;
        public static int sample_rate_value = 0x7f09021f;
        public static int buffer_burst = 0x7f090042;
        public static int buffer_burst_value = 0x7f090043;
        public static int cpu_load = 0x7f09006f;
        public static int cpu_load_value = 0x7f090070;
        public static int underruns_value = 0x7f0902a4;
        public static int usb = 0x7f0902a7;
        public static int bluetooth = 0x7f09003a;

        public static int routing_notice = 0x7f09021d;

        public static int startup_tagline = 0x7f090273;

        public static int performance_tools = 0x7f0901c7;
        public static int player = 0x7f0901cc;
        public static int timeline = 0x7f090290;
        public static int mixer = 0x7f09017e;
        public static int mixer_quick_routing = 0x7f090183;
        public static int pads = 0x7f0901bc;
        public static int waveform_unavailable = 0x7f0902b2;

        public static int song_structure = 0x7f090270;
        public static int edit_song_sections = 0x7f090085;
        public static int edit_sections = 0x7f090084;
        public static int edit_metadata = 0x7f090083;
        public static int add_section_here = 0x7f090001;
        public static int jump_to_section = 0x7f0900d4;
        public static int set_start_here = 0x7f090244;
        public static int set_end_here = 0x7f090243;
        public static int section_name = 0x7f090234;
        public static int save_and_load = 0x7f090221;
        public static int save_changes = 0x7f090222;
        public static int adjust_changes_to = 0x7f090003;
        public static int rehearsal_mix_title = 0x7f090213;
        public static int rehearsal_mix_desc = 0x7f0901fd;
        public static int rehearsal_mix_export = 0x7f0901ff;
        public static int rehearsal_mix_snapshot_help = 0x7f090211;
        public static int rehearsal_mix_format = 0x7f090202;
        public static int rehearsal_mix_wav_option = 0x7f090215;
        public static int rehearsal_mix_mp3_option = 0x7f090206;
        public static int rehearsal_mix_wav_help = 0x7f090214;
        public static int rehearsal_mix_mp3_help = 0x7f090205;
        public static int rehearsal_mix_linear_note = 0x7f090203;
        public static int rehearsal_mix_cue_auto_note = 0x7f0901fc;
        public static int rehearsal_mix_stop_first = 0x7f090212;
        public static int rehearsal_mix_rendering = 0x7f090208;
        public static int rehearsal_mix_rendering_mp3 = 0x7f090209;
        public static int rehearsal_mix_rendering_wav = 0x7f09020a;
        public static int rehearsal_mix_ready = 0x7f090207;
        public static int rehearsal_mix_file_info = 0x7f090201;
        public static int rehearsal_mix_missing_file = 0x7f090204;
        public static int rehearsal_mix_share = 0x7f09020e;
        public static int rehearsal_mix_share_mp3 = 0x7f090210;
        public static int rehearsal_mix_share_chooser = 0x7f09020f;
        public static int rehearsal_mix_export_format = 0x7f090200;
        public static int rehearsal_mix_save_copy = 0x7f09020b;
        public static int rehearsal_mix_saved = 0x7f09020d;
        public static int rehearsal_mix_save_error = 0x7f09020c;
        public static int rehearsal_mix_error_title = 0x7f0901fe;
        public static int section_editor = 0x7f09022d;
        public static int section_editor_simple_title = 0x7f090231;
        public static int section_editor_simple_help = 0x7f090230;
        public static int section_editor_requires_bpm = 0x7f09022f;
        public static int section_editor_playback_warning = 0x7f09022e;
        public static int tap_section_to_edit = 0x7f09028c;

        public static int no_sections_editor = 0x7f0901a9;
        public static int no_sections_editor_simple = 0x7f0901aa;

        public static int play_section_with_count_in = 0x7f0901c9;
        public static int select = 0x7f09023b;
        public static int arrangement_repeat_label = 0x7f090015;
        public static int arrangement_entry_label = 0x7f09000b;
        public static int arrangement_order_label = 0x7f090014;
        public static int arrangement_move_up = 0x7f09000f;
        public static int arrangement_move_down = 0x7f09000e;
        public static int next_section_simple = 0x7f0901a6;
        public static int next_section = 0x7f0901a5;
        public static int next_section_value = 0x7f0901a7;
        public static int loop = 0x7f0900ef;
        public static int exit_loop = 0x7f090090;
        public static int now_section = 0x7f0901b0;
        public static int waveform_generating = 0x7f0902b0;
        public static int queued_next_bar = 0x7f0901d5;

        public static int section_outro = 0x7f090235;
        public static int section_verse = 0x7f09023a;
        public static int section_chorus = 0x7f090227;
        public static int section_bridge = 0x7f090226;
        public static int section_intro = 0x7f090233;

        public static int one_bar = 0x7f0901b1;
        public static int two_bars = 0x7f0902a0;
        public static int whole_bar = 0x7f0902b4;
        public static int single_beat = 0x7f09026a;

        public static int unknown = 0x7f0902a5;
        public static int unknown_artist = 0x7f0902a6;

        public static int import_stage_decoding_mp3 = 0x7f0900c8;
        public static int import_stage_building_sections = 0x7f0900c5;

        public static int import_complete = 0x7f0900bc;
        public static int import_summary = 0x7f0900cd;
        public static int midi_clock_title = 0x7f090146;
        public static int midi_clock_enable = 0x7f090141;
        public static int midi_clock_bpm = 0x7f09013f;
        public static int midi_clock_transport = 0x7f090147;
        public static int midi_clock_desc = 0x7f090140;
        public static int midi_clock_idle = 0x7f090142;
        public static int brand_ready = 0x7f090041;
        public static int cloud_archive_mix_error = 0x7f090060;
        public static int cloud_back = 0x7f090061;
        public static int cloud_refresh = 0x7f090069;
        public static int cloud_download_import = 0x7f090064;
        public static int cloud_unlink = 0x7f09006b;
        public static int cloud_select_all = 0x7f09006a;
        public static int midi_transport_usb = 0x7f09017c;
        public static int midi_transport_bluetooth = 0x7f09017a;

        public static int no_song_loaded = 0x7f0901ab;

        public static int arrangement_once = 0x7f090012;
        public static int arrangement_twice = 0x7f09001c;
        public static int arrangement_four_times = 0x7f09000c;
        public static int arrangement_until_continue = 0x7f09001e;
        public static int arrangement_summary_once = 0x7f090018;
        public static int arrangement_summary_times = 0x7f090019;
        public static int arrangement_summary_until_continue = 0x7f09001a;
        public static int arrangement_infinite_help = 0x7f09000d;
        public static int arrangement_times_short = 0x7f09001b;

        public static int workspace_edit_arrangement = 0x7f0902bc;
        public static int advanced_options = 0x7f090004;
        public static int stop_all = 0x7f09027d;
        public static int master_value = 0x7f090133;
        public static int volume = 0x7f0902ac;
        public static int current_section = 0x7f090072;

        public static int arrangement_one_bar_entry = 0x7f090013;
        public static int arrangement_two_bar_entry = 0x7f09001d;

        public static int native_click = 0x7f09018d;

        public static int library_import_primary = 0x7f0900e2;
        public static int library_import_hint = 0x7f0900e1;

        public static int setlist_add_no_candidates = 0x7f090246;

        public static int section_cue_count = 0x7f09022a;
        public static int midi_clock_pulses_sent = 0x7f090144;
        public static int midi_connected = 0x7f090149;

        public static int section_cue_count_example = 0x7f09022b;
        public static int diagnostics = 0x7f09007f;

        public static int selected = 0x7f09023d;

        public static int setlist_live_transport_note = 0x7f090254;

        public static int settings = 0x7f09025c;
        public static int import_stage_preparing = 0x7f0900c9;
        public static int waveform_section_queue_description = 0x7f0902b1;
        public static int waveform_description = 0x7f0902af;
        public static int duration_value = 0x7f090081;
        public static int hide_advanced_options = 0x7f0900b9;
        public static int show_advanced_options = 0x7f090264;
        public static int midi_port_number = 0x7f09015f;
        public static int midi_disconnect = 0x7f09014b;
        public static int midi_opening = 0x7f09015e;
        public static int midi_no_devices = 0x7f09015d;
        public static int hide_manual_routing = 0x7f0900ba;
        public static int hide_precise_editing = 0x7f0900bb;
        public static int show_manual_routing = 0x7f090265;
        public static int show_precise_editing = 0x7f090266;
        public static int reset_master = 0x7f090219;
        public static int midi_error = 0x7f09014d;
        public static int audio_outputs = 0x7f090020;
        public static int session_recovered_safe_stop = 0x7f09023f;
        public static int session_recovered_setlist = 0x7f090240;
        public static int session_recovered_song = 0x7f090241;
        public static int session_recovered_title = 0x7f090242;

        public static int bpm_unknown = 0x7f09003d;
        public static int key_unknown = 0x7f0900d6;
        public static int no_songs = 0x7f0901ac;
        public static int mixer_simple_explanation = 0x7f090185;
        public static int mixer_solo_active_desc = 0x7f090186;
        public static int mixer_channel_count = 0x7f09017f;
        public static int mixer_channel_strip = 0x7f090180;
        public static int mixer_clear_solo = 0x7f090181;
        public static int midi_clock_running = 0x7f090145;
        public static int midi_clock_pulses = 0x7f090143;

        public static int add_section = 0x7f090000;
        public static int android_audio = 0x7f090005;
        public static int arrangement_entry_help = 0x7f09000a;
        public static int arrangement_no_entry = 0x7f090010;
        public static int arrangement_no_sections = 0x7f090011;
        public static int arrangement_simple_help = 0x7f090016;
        public static int arrangement_simple_title = 0x7f090017;
        public static int backup_complete_summary = 0x7f090021;
        public static int backup_complete_title = 0x7f090022;
        public static int backup_create_button = 0x7f090023;
        public static int backup_create_running_title = 0x7f090024;
        public static int backup_error_title = 0x7f090025;
        public static int backup_progress_percent = 0x7f090026;
        public static int backup_restore_button = 0x7f090027;
        public static int backup_restore_complete_summary = 0x7f090028;
        public static int backup_restore_complete_title = 0x7f090029;
        public static int backup_restore_contents = 0x7f09002a;
        public static int backup_restore_description = 0x7f09002b;
        public static int backup_restore_provider_note = 0x7f09002c;
        public static int backup_restore_running_title = 0x7f09002d;
        public static int backup_restore_title = 0x7f09002e;
        public static int backup_stage_complete = 0x7f09002f;
        public static int backup_stage_copying_archive = 0x7f090030;
        public static int backup_stage_hashing = 0x7f090031;
        public static int backup_stage_preparing = 0x7f090032;
        public static int backup_stage_restoring_files = 0x7f090033;
        public static int backup_stage_restoring_library = 0x7f090034;
        public static int backup_stage_validating = 0x7f090035;
        public static int backup_stage_writing = 0x7f090036;
        public static int bluetooth_latency_warning = 0x7f09003b;
        public static int brand_library_kicker = 0x7f09003f;
        public static int brand_live_console = 0x7f090040;
        public static int cd_beat_pulse = 0x7f09004c;
        public static int cd_jump_to_section = 0x7f09004d;
        public static int cd_open_live = 0x7f09004e;
        public static int cd_pause = 0x7f09004f;
        public static int cd_play = 0x7f090050;
        public static int cd_stop = 0x7f090051;
        public static int click = 0x7f090052;
        public static int click_eighths = 0x7f090053;
        public static int click_output = 0x7f090054;
        public static int click_quarters = 0x7f090055;
        public static int click_reference_explanation = 0x7f090056;
        public static int click_reference_track = 0x7f090057;
        public static int click_rhythm = 0x7f090058;
        public static int click_simple = 0x7f090059;
        public static int click_sixteenths = 0x7f09005a;
        public static int click_subdivision = 0x7f09005b;
        public static int click_triplets = 0x7f09005c;
        public static int close = 0x7f09005d;
        public static int cloud_empty = 0x7f090065;
        public static int count_in_active = 0x7f09006c;
        public static int count_in_click_only = 0x7f09006d;
        public static int count_in_off = 0x7f09006e;
        public static int delete_song_confirm = 0x7f090078;
        public static int delete_song_error_title = 0x7f090079;
        public static int delete_song_title = 0x7f09007c;
        public static int device_channel_capability = 0x7f09007d;
        public static int device_details = 0x7f09007e;
        public static int end_position = 0x7f090087;
        public static int engine_state_error = 0x7f090088;
        public static int engine_state_idle = 0x7f090089;
        public static int engine_state_loading = 0x7f09008a;
        public static int engine_state_paused = 0x7f09008b;
        public static int engine_state_playing = 0x7f09008c;
        public static int engine_state_ready = 0x7f09008d;
        public static int engine_state_seeking = 0x7f09008e;
        public static int engine_state_stopping = 0x7f09008f;
        public static int generated_click_routing = 0x7f090091;
        public static int generated_click_routing_help = 0x7f090092;
        public static int grid_calibration_beat_tip = 0x7f090093;
        public static int grid_calibration_beats_requires_bpm = 0x7f090094;
        public static int grid_calibration_current = 0x7f090095;
        public static int grid_calibration_delta = 0x7f090096;
        public static int grid_calibration_detected = 0x7f090097;
        public static int grid_calibration_help = 0x7f090098;
        public static int grid_calibration_reference = 0x7f090099;
        public static int grid_calibration_reset = 0x7f09009a;
        public static int grid_calibration_tip = 0x7f09009b;
        public static int grid_calibration_title = 0x7f09009c;
        public static int grid_calibration_unit_beats = 0x7f09009d;
        public static int grid_calibration_unit_ms = 0x7f09009e;
        public static int grid_offset_ms = 0x7f09009f;
        public static int grid_offset_value = 0x7f0900a0;
        public static int grid_status = 0x7f0900a1;
        public static int guide_language_english = 0x7f0900a5;
        public static int guide_language_french = 0x7f0900a8;
        public static int guide_language_portuguese = 0x7f0900a9;
        public static int guide_language_spanish = 0x7f0900ab;
        public static int guide_simple = 0x7f0900b1;
        public static int guide_source_cue_help = 0x7f0900b4;
        public static int guide_source_cue_unavailable = 0x7f0900b5;
        public static int import_failed = 0x7f0900bd;
        public static int import_progress_percent = 0x7f0900c0;
        public static int import_result_details = 0x7f0900c1;
        public static int import_stage_analyzing_click = 0x7f0900c3;
        public static int import_stage_analyzing_guide = 0x7f0900c4;
        public static int import_stage_complete = 0x7f0900c6;
        public static int import_stage_copying = 0x7f0900c7;
        public static int import_stage_processing_track = 0x7f0900ca;
        public static int import_stage_rendering_guide = 0x7f0900cb;
        public static int import_stage_saving_library = 0x7f0900cc;
        public static int internal_default = 0x7f0900d2;
        public static int key_value = 0x7f0900d7;
        public static int labs_badge = 0x7f0900d8;
        public static int labs_description = 0x7f0900d9;
        public static int labs_title = 0x7f0900da;
        public static int last_error = 0x7f0900db;
        public static int last_error_value = 0x7f0900dc;
        public static int library_sources = 0x7f0900e6;
        public static int live = 0x7f0900e7;
        public static int loaded_tracks_value = 0x7f0900ed;
        public static int local_multitrack_player = 0x7f0900ee;
        public static int master = 0x7f090132;
        public static int metadata_add_cover = 0x7f090134;
        public static int metadata_change_cover = 0x7f090135;
        public static int metadata_cover_error = 0x7f090136;
        public static int midi_action_click_toggle = 0x7f090137;
        public static int midi_action_guide_toggle = 0x7f090138;
        public static int midi_action_loop_toggle = 0x7f090139;
        public static int midi_action_next_section = 0x7f09013a;
        public static int midi_action_play_pause = 0x7f09013b;
        public static int midi_action_previous_section = 0x7f09013c;
        public static int midi_action_stop = 0x7f09013d;
        public static int midi_action_stop_all = 0x7f09013e;
        public static int midi_connect = 0x7f090148;
        public static int midi_device_no_receive_ports = 0x7f09014a;
        public static int midi_disconnected = 0x7f09014c;
        public static int midi_learn_ambiguous = 0x7f09014e;
        public static int midi_learn_cancel = 0x7f09014f;
        public static int midi_learn_captured = 0x7f090150;
        public static int midi_learn_connect_first = 0x7f090151;
        public static int midi_learn_desc = 0x7f090152;
        public static int midi_learn_learn = 0x7f090153;
        public static int midi_learn_remove = 0x7f090154;
        public static int midi_learn_replace = 0x7f090155;
        public static int midi_learn_title = 0x7f090156;
        public static int midi_learn_unassigned = 0x7f090157;
        public static int midi_learn_waiting = 0x7f090158;
        public static int midi_messages = 0x7f090159;
        public static int midi_monitor_last = 0x7f09015a;
        public static int midi_monitor_title = 0x7f09015b;
        public static int midi_monitor_waiting = 0x7f09015c;
        public static int midi_receive_ports = 0x7f090160;
        public static int midi_send_desc = 0x7f090161;
        public static int midi_send_disconnect = 0x7f090162;
        public static int midi_send_no_ports = 0x7f090163;
        public static int midi_send_ports = 0x7f090164;
        public static int midi_send_title = 0x7f090165;
        public static int midi_settings_desc = 0x7f090166;
        public static int midi_settings_title = 0x7f090167;
        public static int midi_timeline_add = 0x7f090168;
        public static int midi_timeline_cancel = 0x7f090169;
        public static int midi_timeline_cc = 0x7f09016a;
        public static int midi_timeline_channel = 0x7f09016b;
        public static int midi_timeline_controller = 0x7f09016c;
        public static int midi_timeline_desc = 0x7f09016d;
        public static int midi_timeline_dialog_add = 0x7f09016e;
        public static int midi_timeline_dialog_edit = 0x7f09016f;
        public static int midi_timeline_edit = 0x7f090170;
        public static int midi_timeline_load_song = 0x7f090171;
        public static int midi_timeline_no_sections = 0x7f090172;
        public static int midi_timeline_program = 0x7f090173;
        public static int midi_timeline_program_number = 0x7f090174;
        public static int midi_timeline_remove = 0x7f090175;
        public static int midi_timeline_save = 0x7f090176;
        public static int midi_timeline_section_count = 0x7f090177;
        public static int midi_timeline_title = 0x7f090178;
        public static int midi_timeline_value = 0x7f090179;
        public static int midi_transport_unknown = 0x7f09017b;
        public static int midi_transport_virtual = 0x7f09017d;
        public static int mixer_kicker = 0x7f090182;
        public static int mixer_reference_badge = 0x7f090184;
        public static int mixer_solo_active_title = 0x7f090187;
        public static int multichannel_fallback_warning = 0x7f090188;
        public static int multichannel_routing_summary = 0x7f090189;
        public static int multichannel_routing_title = 0x7f09018a;
        public static int mute = 0x7f09018c;
        public static int native_guide_change_stop_first = 0x7f09018e;
        public static int native_guide_description = 0x7f09018f;
        public static int native_guide_events_count = 0x7f090190;
        public static int native_guide_experimental_desc = 0x7f090191;
        public static int native_guide_experimental_off = 0x7f090192;
        public static int native_guide_experimental_on = 0x7f090193;
        public static int native_guide_experimental_toggle = 0x7f090194;
        public static int native_guide_import_note = 0x7f090195;
        public static int native_guide_language_help = 0x7f090197;
        public static int native_guide_pack_missing_languages = 0x7f090198;
        public static int native_guide_reanalysis_available = 0x7f090199;
        public static int native_guide_reanalyze_button = 0x7f09019a;
        public static int native_guide_reanalyze_help = 0x7f09019b;
        public static int native_guide_reanalyzing = 0x7f09019c;
        public static int native_guide_regenerating = 0x7f09019d;
        public static int native_guide_song_language = 0x7f09019e;
        public static int native_guide_song_title = 0x7f09019f;
        public static int native_guide_title = 0x7f0901a0;
        public static int negotiated_output = 0x7f0901a2;
        public static int next = 0x7f0901a4;
        public static int none = 0x7f0901ad;
        public static int output_both_simple = 0x7f0901b2;
        public static int output_bus = 0x7f0901b3;
        public static int output_bus_pair = 0x7f0901b4;
        public static int output_fallback_active = 0x7f0901b5;
        public static int output_left_simple = 0x7f0901b6;
        public static int output_right_simple = 0x7f0901b7;
        public static int output_route = 0x7f0901b8;
        public static int output_selected = 0x7f0901b9;
        public static int output_test_help = 0x7f0901ba;
        public static int output_test_title = 0x7f0901bb;
        public static int pan = 0x7f0901bd;
        public static int pan_disabled_for_mono_route = 0x7f0901be;
        public static int pan_value = 0x7f0901bf;
        public static int path_pending_value = 0x7f0901c0;
        public static int path_swap_misses_value = 0x7f0901c1;
        public static int path_swaps_value = 0x7f0901c2;
        public static int pause = 0x7f0901c3;
        public static int pcm_wav_note = 0x7f0901c4;
        public static int play = 0x7f0901c8;
        public static int playback_channel = 0x7f0901ca;
        public static int playback_channel_description = 0x7f0901cb;
        public static int precise_editing_help = 0x7f0901cd;
        public static int preset_all_stereo = 0x7f0901ce;
        public static int preset_click_left_tracks_stereo = 0x7f0901cf;
        public static int preset_eight_out = 0x7f0901d0;
        public static int preset_four_out = 0x7f0901d1;
        public static int preset_six_out = 0x7f0901d2;
        public static int preset_stage_split = 0x7f0901d3;
        public static int previous = 0x7f0901d4;
        public static int queued_section_boundary = 0x7f0901d6;
        public static int quick_output_explanation = 0x7f0901d8;
        public static int quick_output_setup = 0x7f0901d9;
        public static int quick_setup_back = 0x7f0901da;
        public static int quick_setup_click_desc = 0x7f0901db;
        public static int quick_setup_click_title = 0x7f0901dc;
        public static int quick_setup_count_in = 0x7f0901dd;
        public static int quick_setup_finish = 0x7f0901de;
        public static int quick_setup_guide_auto = 0x7f0901df;
        public static int quick_setup_guide_desc = 0x7f0901e0;
        public static int quick_setup_guide_title = 0x7f0901e1;
        public static int quick_setup_live_mode = 0x7f0901e2;
        public static int quick_setup_live_mode_desc = 0x7f0901e3;
        public static int quick_setup_next = 0x7f0901e4;
        public static int quick_setup_no_count_in = 0x7f0901e5;
        public static int quick_setup_off = 0x7f0901e6;
        public static int quick_setup_on = 0x7f0901e7;
        public static int quick_setup_one_bar = 0x7f0901e8;
        public static int quick_setup_performance_lock = 0x7f0901e9;
        public static int quick_setup_performance_lock_desc = 0x7f0901ea;
        public static int quick_setup_skip = 0x7f0901eb;
        public static int quick_setup_stage_desc = 0x7f0901ec;
        public static int quick_setup_stage_title = 0x7f0901ed;
        public static int quick_setup_step = 0x7f0901ee;
        public static int quick_setup_subdivision = 0x7f0901ef;
        public static int quick_setup_subtitle = 0x7f0901f0;
        public static int quick_setup_summary_click = 0x7f0901f1;
        public static int quick_setup_summary_count = 0x7f0901f2;
        public static int quick_setup_summary_desc = 0x7f0901f3;
        public static int quick_setup_summary_guide = 0x7f0901f4;
        public static int quick_setup_summary_live = 0x7f0901f5;
        public static int quick_setup_summary_lock = 0x7f0901f6;
        public static int quick_setup_summary_title = 0x7f0901f7;
        public static int quick_setup_title = 0x7f0901f8;
        public static int quick_setup_two_bars = 0x7f0901f9;
        public static int remaining_value = 0x7f090216;
        public static int remove = 0x7f090217;
        public static int requested_output_channels = 0x7f090218;
        public static int route_both = 0x7f09021a;
        public static int route_left = 0x7f09021b;
        public static int route_right = 0x7f09021c;
        public static int save_later = 0x7f090223;
        public static int section = 0x7f090225;
        public static int section_cue_count_help = 0x7f09022c;
        public static int section_queued = 0x7f090236;
        public static int section_value = 0x7f090239;
        public static int selected_section = 0x7f09023e;
        public static int setlist_add_more = 0x7f090245;
        public static int setlist_add_search = 0x7f090247;
        public static int setlist_live_next_preparing = 0x7f09024c;
        public static int setlist_live_next_ready = 0x7f09024d;
        public static int setlist_live_title = 0x7f090253;
        public static int setlists_count = 0x7f090258;
        public static int setlists_empty_hint = 0x7f090259;
        public static int setlists_kicker = 0x7f09025a;
        public static int setlists_subtitle = 0x7f09025b;
        public static int settings_audio_desc = 0x7f09025d;
        public static int settings_audio_title = 0x7f09025e;
        public static int settings_data_desc = 0x7f09025f;
        public static int settings_data_title = 0x7f090260;
        public static int settings_kicker = 0x7f090261;
        public static int settings_stage_desc = 0x7f090262;
        public static int settings_stage_title = 0x7f090263;
        public static int simple_bar_beat_value = 0x7f090267;
        public static int simple_bpm_value = 0x7f090268;
        public static int snap_to = 0x7f09026e;
        public static int solo = 0x7f09026f;
        public static int start_position = 0x7f090271;
        public static int startup_loading = 0x7f090272;
        public static int status_cpu = 0x7f090278;
        public static int status_engine = 0x7f090279;
        public static int status_output = 0x7f09027a;
        public static int status_tracks = 0x7f09027b;
        public static int stop = 0x7f09027c;
        public static int storage_audio = 0x7f09027e;
        public static int storage_cache = 0x7f09027f;
        public static int storage_calculating = 0x7f090280;
        public static int storage_clear_cache = 0x7f090281;
        public static int storage_clearing = 0x7f090282;
        public static int storage_description = 0x7f090283;
        public static int storage_guide = 0x7f090284;
        public static int storage_library = 0x7f090285;
        public static int storage_reclaimed = 0x7f090286;
        public static int storage_songs = 0x7f090287;
        public static int storage_title = 0x7f090288;
        public static int storage_total = 0x7f090289;
        public static int test_output_channel = 0x7f09028e;
        public static int time_signature = 0x7f09028f;
        public static int track_type_bass = 0x7f090294;
        public static int track_type_drums = 0x7f090295;
        public static int track_type_guide = 0x7f090296;
        public static int track_type_guitar = 0x7f090297;
        public static int track_type_keys = 0x7f090298;
        public static int track_type_other = 0x7f090299;
        public static int track_type_pad = 0x7f09029a;
        public static int track_type_percussion = 0x7f09029b;
        public static int track_type_strings = 0x7f09029c;
        public static int track_type_synth = 0x7f09029d;
        public static int track_type_vocals = 0x7f09029e;
        public static int tracks_count = 0x7f09029f;
        public static int ui_queued = 0x7f0902a1;
        public static int ui_selected = 0x7f0902a2;
        public static int underruns = 0x7f0902a3;
        public static int usb_multichannel_available = 0x7f0902a8;
        public static int usb_stereo_only = 0x7f0902a9;
        public static int volume_percent = 0x7f0902ad;
        public static int warning = 0x7f0902ae;
        public static int where_should_this_track_sound = 0x7f0902b3;
        public static int workspace_android_channels = 0x7f0902b5;
        public static int workspace_crossfade = 0x7f0902ba;
        public static int workspace_full_mix = 0x7f0902be;
        public static int workspace_master = 0x7f0902c3;
        public static int workspace_move_left = 0x7f0902c4;
        public static int workspace_move_right = 0x7f0902c5;
        public static int workspace_next_song = 0x7f0902c8;
        public static int workspace_no_next_song = 0x7f0902c9;
        public static int workspace_now = 0x7f0902cb;
        public static int workspace_preloaded = 0x7f0902ce;
        public static int workspace_preroll = 0x7f0902cf;
        public static int workspace_previous_song = 0x7f0902d0;
        public static int workspace_quick_mix = 0x7f0902d2;
        public static int workspace_repeat_four = 0x7f0902d4;
        public static int workspace_repeat_infinite = 0x7f0902d5;
        public static int workspace_repeat_once = 0x7f0902d6;
        public static int workspace_repeat_twice = 0x7f0902d7;
        public static int workspace_section_queued_hint = 0x7f0902d8;
        public static int workspace_stop_all = 0x7f0902dd;
        public static int workspace_transport = 0x7f0902de;
        public static int workspace_usb_channels = 0x7f0902df;

        // Ids past the table's last one
        public static int midi_timeline_run = 0x7f0902e1;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_RallaVia = 0x7f0a0009;

        private style() {
        }
    }

    public static final class color {
        public static int launcher_background = 0x7f020004;

        private color() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        public static int file_paths = 0x7f0c0001;

        private xml() {
        }
    }
}
