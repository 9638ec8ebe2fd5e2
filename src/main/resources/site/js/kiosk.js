// Client script of the kiosk screens. kioskimages, the ordered image ids, is set by CSource.scrollImages.

// Returns the id step places away from id in the image list, wrapping round.
function kioskneighbour(id, step) {
    var i = kioskimages.indexOf(String(id));
    return kioskimages[(i + step + kioskimages.length) % kioskimages.length];
}

// Steps to the previous or next image in the view that is open: an overlay, or the main display.
function kioskstep(id, step) {
    var n = kioskneighbour(id, step);
    if ($('#preview' + id).is(':visible')) {
        hidepreview(id);
        $('#preview' + n).show();
    } else if ($('#' + id).is(':visible')) {
        hideimage(id);
        showimage(n);
    } else {
        showkioskimage(n);
    }
}

// Search screen: shows the picked image in the main display.
function showkioskimage(id) {
    $('#kmid').html($('#' + id).html());
}

function kioskpreviousimage(id) { kioskstep(id, -1); }
function kiosknextimage(id) { kioskstep(id, 1); }
function previousimage(id) { kioskstep(id, -1); }
function nextimage(id) { kioskstep(id, 1); }

function hidepreview(id) { $('#preview' + id).hide(); }
function hidecartpreview() { $('[id=cartpreview]').hide(); }

// Opens an image's or video's full screen overlay.
function showimage(id) { $('#' + id).show(); }

// Opens a video's overlay and puts the video in full screen.
function showvideo(id) {
    showimage(id);
    var video = document.getElementById('video' + id);
    if (video && video.requestFullscreen) video.requestFullscreen();
}

// Plays the video of an open overlay from the start.
function setVideo(id) {
    $('[id=video' + id + ']:visible').each(function () {
        this.currentTime = 0;
        this.play();
    });
}

// Closes an overlay and stops its video.
function hideimage(id) {
    $('#' + id).hide();
    $('[id=video' + id + ']').each(function () { this.pause(); });
}

// Select screen: the package slot that the next photo goes into.
var kioskslot = null;

// Shows the package slots and makes one the current slot.
function kimage2(rid) {
    kioskslot = String(rid);
    $('#kioskitems').show();
    $('.kioskitem').removeClass('kioskcurrent');
    $('#' + rid + '-packageitem').addClass('kioskcurrent');
}

// Puts a photo into the current slot, ticks it and moves to the next empty slot; when all are filled, shows CONTINUE and NEXT.
function kimage3(id) {
    if (kioskslot === null) return;
    var slot = $('#' + kioskslot + '-packageitem');
    slot.attr('photo', id);
    $('#' + kioskslot + '-selectedimage').empty().append($('<img class="kioskcartimgs">').attr('src', $('#' + id).attr('src'))).show();
    $('#' + kioskslot + '-packageitemdone img').attr('src', '/images/Checkmark.png');
    $('[id$=-tick]').hide();
    $('.kioskitem[photo]').each(function () { $('#' + $(this).attr('photo') + '-tick').show(); });
    var empty = $('.kioskitem:not([photo])').first();
    if (empty.length) {
        kimage2(empty.attr('id').replace('-packageitem', ''));
    } else {
        $('#continuebutton').show();
        $('#nextbutton').show();
    }
}

// Goes to the cart with the package's items: plucode,<img src>,name joined by ;
function kioskaddtocart(codes, pcode, ac) {
    var items = $('.kioskitem').map(function () {
        return $(this).attr('plucode') + ',' + $('#' + $(this).attr('photo')).attr('src') + ',' + $(this).attr('name');
    }).get().join(';');
    window.location = '/kiosk2/addtocart/?codes=' + encodeURIComponent(codes) + '&pcode=' + encodeURIComponent(pcode)
        + '&ac=' + encodeURIComponent(ac) + '&items=' + encodeURIComponent(items);
}

function kioskaddtocart2(codes, pcode, ac) { kioskaddtocart(codes, pcode, ac); }

// Shows all the photos to choose from.
function showmoreimages() { $('#kioskgroupimages > div').show(); }

// Changes a photo's quantity, not below one.
function addKioskImageQty(id) { $('#' + id + '-qtydsp').text(Number($('#' + id + '-qtydsp').text()) + 1); }
function removeKioskImageQty(id) { $('#' + id + '-qtydsp').text(Math.max(1, Number($('#' + id + '-qtydsp').text()) - 1)); }

// Marks or unmarks a photo as a favourite and swaps its heart.
function setKImageMark(path, id, marked) {
    $.get('/mark/', {path: path, marked: marked}, function () {
        var heart = $('<img>').attr('src', marked ? '/images/heart_filled.png' : '/images/heart_notfilled.png')
            .on('click', function () { setKImageMark(path, id, !marked); });
        $('#favicon' + id).empty().append(heart);
    });
}
function markKImage(path, id) { setKImageMark(path, id, true); }
function unmarkKImage(path, id) { setKImageMark(path, id, false); }

// Returns to the home screen after the given idle seconds.
function startKioskTimeout(seconds) {
    var timer;
    function restart() {
        clearTimeout(timer);
        timer = setTimeout(function () { window.location = '/kiosk2/home/'; }, seconds * 1000);
    }
    $(document).on('click touchstart keydown', restart);
    restart();
}
