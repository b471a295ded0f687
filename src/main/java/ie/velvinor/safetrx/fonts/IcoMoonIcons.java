/*
 * Lists the glyphs of a custom icon font for the Iconify library: each constant carries the single
 * character that draws it in the font and exposes a hyphenated key by which icons are looked up.
 */
package ie.velvinor.safetrx.fonts;

import com.joanzapata.iconify.Icon;

public enum IcoMoonIcons implements Icon {

    icm_donate('d')
    , icm_message_centre('m')
    , icm_sail_plan('s')
    , icm_cloud('w')
    , icm_emergency('e')
    , icm_explorer('x')
    , icm_pencil('p')
    , icm_track_only('t')
    , icm_about('f')
    , icm_safety('4')
    , icm_help('h')
    , icm_bin('b')
    , icm_check_off('3')
    , icm_check_on('o')
    , icm_arrow('2')
    , icm_menu('1')
    , icm_nearby_info('n')
    , icm_profile('5')
    , icm_home('6')
    , icm_signout('8')
    , icm_checklist('7')
    , icm_close('c')
    , icm_chevron('9')
    , icm_chevron_on('r')
    , icm_neighbour_help('j')
    , icm_group_activity('g');

    IcoMoonIcons(char character) {
            this.character = character;
        }

        char character;

        @Override
        public String key() {
            // Underscores become hyphens, so icm_message_centre has the key icm-message-centre.
            return name().replace('_', '-');
        }

        @Override
        public char character() {
            return character;
        }
}
