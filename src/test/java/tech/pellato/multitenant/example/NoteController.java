package tech.pellato.multitenant.example;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Reads and writes the notes of the tenant named by the X-Tenant-ID header.
 */
@RestController
@RequiredArgsConstructor
public class NoteController {

    private final NoteRepository noteRepository;

    @GetMapping("/notes")
    public List<Note> list() {
        return noteRepository.findAll();
    }

    @PostMapping("/notes")
    public Note create(@RequestBody Note note) {
        return noteRepository.save(note);
    }
}
